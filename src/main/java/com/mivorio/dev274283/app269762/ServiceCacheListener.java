package com.mivorio.dev274283.app269762;

/**
 * Listener of the service's first map: each state change goes out as a STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements AudioCacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStateChanged(String fromUri, CacheItemState state) {
		this.service.broadcastStatusChange(fromUri, state);
	}
}
