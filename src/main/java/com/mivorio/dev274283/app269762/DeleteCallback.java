package com.mivorio.dev274283.app269762;

/**
 * Ends AudioCacheService.deleteItem once the file is gone: the entry, if the cache still holds it,
 * is no longer downloaded and READY, and DELETED is broadcast; a failed delete broadcasts ERROR.
 */
final class DeleteCallback {
	private final AudioCacheService service;
	private final String fromUri;
	private final String toPath;

	DeleteCallback(AudioCacheService service, String fromUri, String toPath) {
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			if (this.service.contains(this.fromUri)) {
				this.service.setDownloaded(this.fromUri, false);
				this.service.setState(this.fromUri, CacheItemState.READY);
			}
			this.service.broadcastDeleted(this.fromUri, this.toPath);
		} else {
			this.service.broadcastErrorMessage(this.fromUri, "Could not delete " + this.toPath);
		}
	}
}
