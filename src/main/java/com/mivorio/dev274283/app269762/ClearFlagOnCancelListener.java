/*
 * Resets showingTrackInfo when the dialog is cancelled, undoing the flag that the track-info
 * runnables and callbacks raise before showDialog(2).
 */
package com.mivorio.dev274283.app269762;

import android.content.DialogInterface;

final class ClearFlagOnCancelListener	implements DialogInterface.OnCancelListener {
	private final Radio32514 outer;

	ClearFlagOnCancelListener(Radio32514 outer) {
		this.outer = outer;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		outer.showingTrackInfo = false;
	}

}
