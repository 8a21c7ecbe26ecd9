package com.mivorio.dev274283.app269762;

/**
 * Receives the tags FileDownloadTask or AssetRingtoneSetTask read, or null when unreadable.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
