/*
 * On dialog cancel, stops the pending task (cancel(true) may interrupt its thread), clears the
 * task and track-info item references, and removes dialog 3. With no pending task it does nothing.
 */
package com.mivorio.dev274283.app269762;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
	private final Radio32514 outer;

	CancelTaskOnCancelListener(Radio32514 outer) {
		this.outer = outer;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (outer.pendingTask != null) {
			outer.pendingTask.cancel(true);

			Radio32514.clearPendingTask(outer);
			Radio32514.clearTrackInfoItem(outer);

			outer.removeDialog(3);
		}
	}

}
