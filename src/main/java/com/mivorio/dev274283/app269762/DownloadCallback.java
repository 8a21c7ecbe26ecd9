package com.mivorio.dev274283.app269762;

/**
 * Progress and cancel flag of one FileDownloader download. Progress is broadcast each time
 * another percent (64 KiB when the length is unknown) is done, and at the end.
 */
final class DownloadCallback {
	private final FileDownloader downloader;
	private final String url;
	private long reported;
	/** Set from the main thread to stop the download between two reads. */
	volatile boolean cancelled;

	DownloadCallback(FileDownloader downloader, String url) {
		this.downloader = downloader;
		this.url = url;
	}

	void onProgress(long bytes, long total) {
		long step = total > 0? total / 100: 65536;
		if (bytes == total || bytes - this.reported >= step) {
			this.reported = bytes;
			this.downloader.broadcastProgress(this.url, bytes, total);
		}
	}
}
