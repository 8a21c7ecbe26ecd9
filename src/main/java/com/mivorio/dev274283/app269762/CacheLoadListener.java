package com.mivorio.dev274283.app269762;

/**
 * Listener of a map that was loaded from a file: each state change goes out as a STATUS_CHANGE
 * broadcast of the receiver's service.
 */
final class CacheLoadListener implements AudioCacheListener {
	private final AudioCacheService$AudioCacheLoaderReceiver receiver;

	CacheLoadListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStateChanged(String fromUri, CacheItemState state) {
		this.receiver.service.broadcastStatusChange(fromUri, state);
	}
}
