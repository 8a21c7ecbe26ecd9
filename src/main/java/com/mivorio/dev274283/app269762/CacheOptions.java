package com.mivorio.dev274283.app269762;

/**
 * How an item may be kept in the audio cache. No item of this app is pinned, so the cache may
 * drop any of them.
 */
final class CacheOptions {

	static final CacheOptions DEFAULT = new CacheOptions(false);

	private final boolean pinned;

	CacheOptions(boolean pinned) {
		this.pinned = pinned;
	}

	boolean isPinned() {
		return pinned;
	}
}
