package com.mivorio.dev274283.app269762;

/**
 * State of one item of the audio cache.
 */
public enum CacheItemState {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
}
