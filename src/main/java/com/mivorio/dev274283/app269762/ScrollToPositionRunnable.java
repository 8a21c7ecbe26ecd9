/*
 * Scrolls the given ScrollView to x 0 and to the activity's trackInfoScrollY, which is read when
 * run executes, not at construction.
 */
package com.mivorio.dev274283.app269762;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
	private final Radio32514 outer;
	private final ScrollView sv;

	ScrollToPositionRunnable(Radio32514 outer, ScrollView sv) {
		this.outer = outer;
		this.sv = sv;
	}

	@Override
	public void run() {
		sv.scrollTo(0, outer.trackInfoScrollY);
	}

}
