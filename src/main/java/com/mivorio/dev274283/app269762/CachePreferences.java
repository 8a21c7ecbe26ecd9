package com.mivorio.dev274283.app269762;

/**
 * Cache preferences read by the cache refresh tasks; auto caching is off in this app.
 */
final class CachePreferences {
	private CachePreferences() {
	}

	static boolean isAutoCacheEnabled() {
		return false;
	}

	static boolean isAutoDequeueEnabled() {
		return false;
	}
}
