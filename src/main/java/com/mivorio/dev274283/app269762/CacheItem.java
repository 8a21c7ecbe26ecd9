package com.mivorio.dev274283.app269762;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One entry of the audio cache: the local file of a uri, whether it is downloaded, its state and
 * the playback position. AudioCacheMap changes the fields.
 */
public final class CacheItem {
	private static final CacheItem EMPTY = new CacheItem();

	String         path       = "";
	boolean        downloaded;
	boolean        autoCached;
	int            position;
	CacheItemState state      = CacheItemState.NONE;

	/** The item of a uri the cache does not hold; it is never changed. */
	public static CacheItem empty() {
		return EMPTY;
	}

	public CacheItemState getState() {
		return this.state;
	}

	public boolean isAutoCached() {
		return this.autoCached;
	}

	void write(DataOutput out) throws IOException {
		out.writeUTF(this.path);
		out.writeBoolean(this.downloaded);
		out.writeBoolean(this.autoCached);
		out.writeInt(this.position);
		out.writeUTF(this.state.name());
	}

	static CacheItem read(DataInput in) throws IOException {
		CacheItem item = new CacheItem();
		item.path = in.readUTF();
		item.downloaded = in.readBoolean();
		item.autoCached = in.readBoolean();
		item.position = in.readInt();
		item.state = CacheItemState.valueOf(in.readUTF());
		return item;
	}
}
