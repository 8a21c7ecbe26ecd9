/*
 * Every setter goes through entry, so only setters add uris, while getters fall back to the shared
 * empty item and leave the map unchanged. changeState notifies only on a real change of state, and
 * remove reports NONE for a dropped entry whose state was not NONE. write and read share one
 * layout: the entry count, then for each entry its uri and the CacheItem fields. AudioCacheSaver,
 * AudioCacheLoader and the parcel all use that layout.
 */
package com.mivorio.dev274283.app269762;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map of uri to CacheItem. Setting a value of an unknown uri creates its
 * entry; a state change is told to the listener. Goes between the services as a Parcelable that
 * carries the same bytes AudioCacheSaver writes to the file. Synchronized because CacheRefreshTask
 * changes it off the main thread.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private static final String DIRECTORY = "Android/data/com.mivorio.dev274283.app269762/files/audio";

	/**
	 * Insertion order is kept, so write emits entries in the order their uris were first set, and
	 * read rebuilds the same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * Null until setListener is called, and every notification checks for that; write does not
	 * save it, so a map from read or a parcel starts with none.
	 */
	private AudioCacheListener listener;

	/**
	 * Not synchronized itself; it is only called from synchronized setters. A new entry has
	 * CacheItem's defaults: path "", not downloaded, position 0, state NONE.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = this.items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			this.items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * The listener runs while the map's lock is held. Setting NONE on a new entry creates it with
	 * NONE and sends nothing.
	 */
	private void changeState(String fromUri, CacheItem item, CacheItemState state) {
		if (item.state != state) {
			item.state = state;
			if (this.listener != null) {
				this.listener.onStateChanged(fromUri, state);
			}
		}
	}

	@Override
	public synchronized void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = this.items.get(fromUri);
		// An unknown uri gives the shared empty item, so getState returns NONE, isDownloaded false
		// and getPath "".
		return item != null? item: CacheItem.empty();
	}

	@Override
	public synchronized void setPosition(String fromUri, int position) {
		entry(fromUri).position = position;
	}

	@Override
	public synchronized void setState(String fromUri, CacheItemState state) {
		changeState(fromUri, entry(fromUri), state);
	}

	@Override
	public synchronized void setPath(String fromUri, String toPath) {
		entry(fromUri).path = toPath;
	}

	@Override
	public synchronized void setDownloaded(String fromUri, boolean downloaded) {
		entry(fromUri).downloaded = downloaded;
	}

	@Override
	public synchronized void setPositionAndState(String fromUri, int position, CacheItemState state) {
		CacheItem item = entry(fromUri);
		item.position = position;
		changeState(fromUri, item, state);
	}

	@Override
	public String getCacheDirectory() {
		// Reads no field, so it needs no lock.
		return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
	}

	@Override
	public synchronized CacheItemState getState(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public synchronized boolean isDownloaded(String fromUri) {
		return getItem(fromUri).downloaded;
	}

	@Override
	public synchronized boolean contains(String fromUri) {
		return this.items.containsKey(fromUri);
	}

	@Override
	public String getFileName(String path) {
		return new File(path).getName();
	}

	@Override
	public synchronized String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	/**
	 * A file in the cache directory named after the uri that does not exist yet, so a download
	 * again gets a new file.
	 */
	@Override
	public String generatePath(String fromUri) {
		// Only computes a path and stores nothing; the caller records it with setPath. For a uri
		// ending in a.mp3, the name is the uri hash in hex, a dash and a.mp3; if that exists, 1-
		// and then 2- are prefixed until a free name is found.
		String name = Integer.toHexString(fromUri.hashCode()) + "-" + URLUtil.guessFileName(fromUri, null, null);
		File file = new File(getCacheDirectory(), name);
		for (int i = 1; file.exists(); i++) {
			file = new File(getCacheDirectory(), i + "-" + name);
		}
		return file.getPath();
	}

	@Override
	public synchronized void remove(String fromUri, boolean deleteFile) {
		CacheItem item = this.items.remove(fromUri);
		if (item != null) {
			// The file is deleted only when marked downloaded and a path was recorded; the result
			// of delete is ignored.
			if (deleteFile && item.downloaded && item.path.length() > 0) {
				new File(item.path).delete();
			}
			// The entry is gone, so getState now reports NONE; the listener is told so unless NONE
			// was already the state.
			if (item.state != CacheItemState.NONE && this.listener != null) {
				this.listener.onStateChanged(fromUri, CacheItemState.NONE);
			}
		}
	}

	/** Writes the number of entries, then each uri and its item. */
	synchronized void write(DataOutputStream out) throws IOException {
		// The count comes first so that read knows how many pairs to take.
		out.writeInt(this.items.size());
		for (Map.Entry<String, CacheItem> e: this.items.entrySet()) {
			out.writeUTF(e.getKey());
			e.getValue().write(out);
		}
		out.flush();
	}

	/**
	 * Fills the map directly, so no listener is told; a count of zero or less gives an empty map.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		for (int n = in.readInt(); n > 0; n--) {
			String fromUri = in.readUTF();
			map.items.put(fromUri, CacheItem.read(in));
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// writeToParcel cannot throw a checked exception, so an IOException is rethrown
			// unchecked.
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				// createByteArray reads back the array that writeToParcel wrote with
				// writeByteArray.
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
