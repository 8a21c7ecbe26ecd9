package com.mivorio.dev274283.app269762;

import java.util.Locale;

/**
 * Kind of a playlist entry, as named in the track type resource arrays: a live stream, a remote
 * file or an asset file.
 */
public enum TrackType {
	LIVE, FILE, ASSET;

	public boolean isLive() {
		return this == LIVE;
	}

	/**
	 * Reads a track type name from a resource array; an unknown or missing name is a remote file.
	 */
	static TrackType fromName(String name) {
		try {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
		catch (RuntimeException e) {
			return FILE;
		}
	}
}
