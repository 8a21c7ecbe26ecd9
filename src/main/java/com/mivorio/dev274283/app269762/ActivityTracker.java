package com.mivorio.dev274283.app269762;

import android.app.Activity;

/**
 * Stand-in for the usage analytics service whose session calls the screens make. No analytics
 * service is part of this app, so each call does nothing.
 */
final class ActivityTracker {

	private ActivityTracker() {
	}

	static void onActivityCreated(Activity activity) {
	}

	static void onActivityResumed(Activity activity) {
	}

	static void onActivityPaused(Activity activity) {
	}

	static void onActivityDestroyed(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}

	static void start() {
	}

	static void stop() {
	}

	static void pause() {
	}

	static void restart() {
	}
}
