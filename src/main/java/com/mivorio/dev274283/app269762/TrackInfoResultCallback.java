/*
 * Handles a track-info lookup result for Radio32526. It removes dialog 3, copies artist, album and
 * year alongside the item's title and description, clears request state, and opens dialog 2.
 */
package com.mivorio.dev274283.app269762;

final class TrackInfoResultCallback implements TrackInfoListener {
	private final Radio32526 outer;
	private final AudioItem source;

	TrackInfoResultCallback(Radio32526 outer, AudioItem item) {
		this.outer = outer;
		this.source = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);

		Radio32526.clearTrackInfoItem(outer);

		outer.trackInfoTitle = source.getTitle();

		// When info is null the three lookup fields are blanked, so the dialog still shows the
		// item's own title and description.
		if (info != null) {
			outer.trackInfoArtist = info.getArtist();
			outer.trackInfoAlbum = info.getAlbum();
			outer.trackInfoYear = info.getYear();
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = source.getDescription();

		Radio32526.clearTrackInfoScrollY(outer);
		outer.showingTrackInfo = true;
		Radio32526.clearPendingTask(outer);

		outer.showDialog(2);
	}

}
