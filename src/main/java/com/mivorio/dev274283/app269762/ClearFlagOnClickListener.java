/*
 * Resets showingTrackInfo when a dialog button is clicked, undoing the flag that the track-info
 * runnables and callbacks raise before showDialog(2).
 */
package com.mivorio.dev274283.app269762;

import android.content.DialogInterface;

final class ClearFlagOnClickListener implements DialogInterface.OnClickListener {
	private final Radio32514 outer;

	ClearFlagOnClickListener(Radio32514 outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		outer.showingTrackInfo = false;
	}

}
