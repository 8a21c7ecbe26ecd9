/*
 * Removes dialog 3, then shows a long toast on the activity saying that track info could not be
 * fetched for the item.
 */
package com.mivorio.dev274283.app269762;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	private final Radio32514 outer;

	ShowTrackInfoErrorRunnable(Radio32514 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast toast = Toast.makeText(outer, "Unable to get track info for that item.", Toast.LENGTH_LONG);
		toast.show();
	}

}
