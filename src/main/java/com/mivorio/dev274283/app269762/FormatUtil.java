package com.mivorio.dev274283.app269762;

import java.util.Locale;

/**
 * Formats playback positions for the time views.
 */
final class FormatUtil {

	private FormatUtil() {
	}

	/**
	 * Milliseconds as "m:ss", for example 65000 as "1:05".
	 */
	static String getDurationText(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
