package com.mivorio.dev274283.app269762;

import android.content.Context;

/**
 * The player the screens use: this app plays streams only.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
