package com.mivorio.dev274283.app269762;

/**
 * App-wide switches of the audio cache service.
 */
final class SettingsFlags {
	private SettingsFlags() {
	}

	/** Downloading to the cache is allowed. */
	static boolean canDownload() {
		return true;
	}
}
