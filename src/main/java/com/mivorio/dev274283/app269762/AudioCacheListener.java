package com.mivorio.dev274283.app269762;

/**
 * Told by an AudioCacheMap when the state of one of its items changes.
 */
public interface AudioCacheListener {
	void onStateChanged(String fromUri, CacheItemState state);
}
