/*
 * Turns a stream server status into track-info fields and shows dialog 2. The title gains the
 * current song, and a multi-line block lists online state, listener counts and bitrate. A null
 * status or the ServerStatus.empty() instance falls back to the bare title with no block.
 */
package com.mivorio.dev274283.app269762;

final class StreamInfoCallback implements StatusCallback {
	private final Radio32526 outer;
	private final AudioItem source;

	StreamInfoCallback(Radio32526 outer, AudioItem item) {
		this.outer = outer;
		this.source = item;
	}

	@Override
	public final void onStreamInfo(ServerStatus status) {
		outer.removeDialog(3);

		Radio32526.clearTrackInfoItem(outer);

		final String NULLSTR = "";

		final String nl = System.getProperty("line.separator");

		// The empty check is by reference, so only that exact instance counts as no data.
		if (status != null && status != ServerStatus.empty()) {
			if (status.getSongTitle().length() > 0) {
				// Example: title "Jazz" with song "Tune" gives "Jazz", two line separators, then
				// "Tune".
				outer.trackInfoTitle = source.getTitle() + nl + nl + status.getSongTitle();
			}
			else {
				outer.trackInfoTitle = source.getTitle();
			}

			// Any non-zero stream status reads as online.
			String online = (status.getStreamStatus() != 0) ? "Status: online" : "Status: offline";

			outer.trackInfoShoutcast = online + nl + "Current Listeners: " + status.getCurrentListeners() + " (" + status.getUniqueListeners() + " unique)" + nl + "Peak Listeners: " + status.getPeakListeners() + nl + "Max Listeners: " + status.getMaxListeners() + nl + "Bitrate: " + status.getBitrate();
		}
		else {
			outer.trackInfoTitle = source.getTitle();
			outer.trackInfoShoutcast = NULLSTR;
		}

		outer.trackInfoArtist = NULLSTR;
		outer.trackInfoAlbum = NULLSTR;
		outer.trackInfoYear = NULLSTR;
		outer.trackInfoDescription = source.getDescription();

		Radio32526.clearTrackInfoScrollY(outer);
		outer.showingTrackInfo = true;
		Radio32526.clearPendingTask(outer);

		outer.showDialog(2);
	}

}
