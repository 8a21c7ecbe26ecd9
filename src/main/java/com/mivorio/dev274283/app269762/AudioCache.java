package com.mivorio.dev274283.app269762;

/**
 * The audio cache: for each remote uri the local file it is downloaded to, its download state and
 * the playback position. AudioCacheMap holds it, and AudioCacheService forwards to its map.
 */
public interface AudioCache {
	void setListener(AudioCacheListener listener);

	CacheItem getItem(String fromUri);

	void setPosition(String fromUri, int position);

	void setState(String fromUri, CacheItemState state);

	void setPath(String fromUri, String toPath);

	void setDownloaded(String fromUri, boolean downloaded);

	void setPositionAndState(String fromUri, int position, CacheItemState state);

	String getCacheDirectory();

	CacheItemState getState(String fromUri);

	boolean isDownloaded(String fromUri);

	boolean contains(String fromUri);

	String getFileName(String path);

	String getPath(String fromUri);

	String generatePath(String fromUri);

	/** Drops the entry, deleting its downloaded file too when deleteFile is set. */
	void remove(String fromUri, boolean deleteFile);
}
