package com.mivorio.dev274283.app269762;

import android.app.Activity;

/**
 * Stand-in for the app store's update check that the screens start. No store is reachable from
 * this app, so it reports no update.
 */
final class Updater {

	private Updater() {
	}

	static void check(Activity activity) {
	}
}
