package com.mivorio.dev274283.app269762;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset file and hands them, or null when unreadable,
 * to its TrackInfoListener.
 */
final class AssetRingtoneSetTask extends RingtoneTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetRingtoneSetTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	/** The tags of the retriever's source; a missing tag is "". */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			try {
				retriever.release();
				fd.close();
			}
			catch (IOException e) {
				// the retriever and descriptor are gone either way
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
