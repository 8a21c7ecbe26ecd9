/*
 * When the dialog is cancelled, cancels the pending task with interruption allowed, clears the
 * task and track-info item, and removes dialog 3. It does nothing if no task is pending.
 */
package com.mivorio.dev274283.app269762;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener2 implements DialogInterface.OnCancelListener {
	private final Radio32526 outer;

	CancelTaskOnCancelListener2(Radio32526 outer) {
		this.outer = outer;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (outer.pendingTask != null) {
			outer.pendingTask.cancel(true);

			Radio32526.clearPendingTask(outer);
			Radio32526.clearTrackInfoItem(outer);

			outer.removeDialog(3);
		}
	}

}
