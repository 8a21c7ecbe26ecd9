/*
 * Each run sets the elapsed-time label visible if timeVisible was true and invisible otherwise,
 * then inverts the flag, so repeated runs alternate. Without a label, nothing changes.
 */
package com.mivorio.dev274283.app269762;

import android.view.View;

final class ToggleVisibilityRunnable implements Runnable {
	private final Radio32526 outer;

	ToggleVisibilityRunnable(Radio32526 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		if (outer.currentTimeView != null) {
			if (outer.timeVisible) {
				outer.currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				outer.currentTimeView.setVisibility(View.INVISIBLE);
			}

			outer.timeVisible = !outer.timeVisible;
		}
	}

}
