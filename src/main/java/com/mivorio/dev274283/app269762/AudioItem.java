package com.mivorio.dev274283.app269762;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a live stream, a remote audio file or an asset file, as the track
 * resource arrays describe it. Album, artist, year and genre stay empty unless known.
 */
public class AudioItem implements Parcelable {

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	private final String url;
	private final String title;
	private final String description;
	private final TrackType trackType;
	String album = "";
	String artist = "";
	String year = "";
	String genre = "";

	AudioItem(String url, String title, String description, TrackType trackType) {
		this.url = url != null ? url : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.trackType = trackType;
	}

	/**
	 * The shared item that stands for no item.
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public TrackType getTrackType() {
		return trackType;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getYear() {
		return year;
	}

	public String getGenre() {
		return genre;
	}

	/**
	 * True for an asset file, which plays from the playlist's asset folder.
	 */
	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * Only a live stream's URL is worth sharing: it lets others listen in.
	 */
	public boolean hasShareableUrl() {
		return trackType.isLive();
	}

	/**
	 * Remote files can be downloaded into the audio cache; streams and assets cannot.
	 */
	public boolean isCacheable() {
		return trackType == TrackType.FILE;
	}

	public CacheOptions getCacheOptions() {
		return CacheOptions.DEFAULT;
	}

	/**
	 * Same URL and same kind of track.
	 */
	public boolean isSameItem(AudioItem other) {
		return other != null && url.equals(other.url) && trackType == other.trackType;
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameItem(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
