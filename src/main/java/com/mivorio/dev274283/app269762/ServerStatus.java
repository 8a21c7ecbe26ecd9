package com.mivorio.dev274283.app269762;

/**
 * A SHOUTcast server's status line: listeners, stream status, bitrate and the song on air.
 */
final class ServerStatus {
	private static final ServerStatus EMPTY = new ServerStatus(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int streamStatus;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	ServerStatus(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one status that stands for an unreadable page; callers compare with ==. */
	static ServerStatus empty() {
		return EMPTY;
	}

	/**
	 * Parses the body of a /7.html page, "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG" (the song may
	 * hold commas); empty() when it does not have that form.
	 */
	static ServerStatus parse(String line) {
		String[] f = line.trim().split(",", 7);
		if (f.length < 7) {
			return EMPTY;
		}
		try {
			return new ServerStatus(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
					Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()),
					Integer.parseInt(f[5].trim()), f[6].trim());
		}
		catch (NumberFormatException e) {
			return EMPTY;
		}
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	public int getStreamStatus() {
		return streamStatus;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getBitrate() {
		return bitrate;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
