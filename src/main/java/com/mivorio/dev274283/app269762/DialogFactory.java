/*
 * Builds the alert dialog that shows the error_no_playlist message with one OK button, which only
 * dismisses it.
 */
package com.mivorio.dev274283.app269762;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Makes the screens' error dialog (dialog 0).
 */
final class DialogFactory {

	private DialogFactory() {
	}

	static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage(R.string.error_no_playlist)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
