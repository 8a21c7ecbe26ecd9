/*
 * Displays track info using just the item's title and description. It removes dialog 3, clears the
 * pending request state, blanks the artist, album, year and stream fields, and resets the scroll
 * position. It raises showingTrackInfo before requesting dialog 2.
 */
package com.mivorio.dev274283.app269762;

final class ShowTrackInfoRunnable2 implements Runnable {
	private final Radio32526 outer;
	private final AudioItem source;

	ShowTrackInfoRunnable2(Radio32526 outer, AudioItem item) {
		this.outer = outer;
		this.source = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Radio32526.clearTrackInfoItem(outer);
		Radio32526.clearPendingTask(outer);

		final String NULLSTR = "";

		outer.trackInfoTitle = source.getTitle();
		outer.trackInfoArtist = NULLSTR;
		outer.trackInfoAlbum = NULLSTR;
		outer.trackInfoYear = NULLSTR;
		outer.trackInfoShoutcast = NULLSTR;
		outer.trackInfoDescription = source.getDescription();

		Radio32526.clearTrackInfoScrollY(outer);
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}

}
