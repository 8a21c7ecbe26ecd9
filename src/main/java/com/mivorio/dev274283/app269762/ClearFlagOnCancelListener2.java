/*
 * Resets showingTrackInfo on dialog cancel, matching the flag that the track-info runnables and
 * callbacks set before calling showDialog(2).
 */
package com.mivorio.dev274283.app269762;

import android.content.DialogInterface;

final class ClearFlagOnCancelListener2	implements DialogInterface.OnCancelListener {
	private final Radio32526 outer;

	ClearFlagOnCancelListener2(Radio32526 outer) {
		this.outer = outer;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		outer.showingTrackInfo = false;
	}

}
