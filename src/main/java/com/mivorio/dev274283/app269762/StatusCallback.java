package com.mivorio.dev274283.app269762;

/**
 * Receives the SHOUTcast status that RingtoneSetTask read for a live stream.
 */
interface StatusCallback {
	void onStreamInfo(ServerStatus status);
}
