package com.mivorio.dev274283.app269762;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of audio items with the playback settings that go with it. Its id is the asset
 * folder of the station, so the shallow, expanded, loaded and service-held copies of one station
 * count as the same playlist.
 */
public class Playlist implements Parcelable {

	private static final Random RANDOM = new Random();

	String id = "";
	String activityClassName = "";
	String folder = "";
	String title = "";
	String description = "";
	String type = "";
	String image = "";
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlaybackState state = PlaybackState.Stopped;
	int currentIndex = -1;
	final List<AudioItem> items = new ArrayList<AudioItem>();

	Playlist() {
	}

	/**
	 * True when one of the entries is a live station list (.pls or .m3u) whose streams must be
	 * fetched before the playlist can be shown.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < files.length && i < types.length; i++) {
			if (TrackType.fromName(types[i]).isLive() && isStationList(files[i])) {
				return true;
			}
		}
		return false;
	}

	static boolean isStationList(String url) {
		String path = url.toLowerCase(Locale.US);
		int query = path.indexOf('?');
		if (query != -1) {
			path = path.substring(0, query);
		}
		return path.endsWith(".pls") || path.endsWith(".m3u");
	}

	public String getId() {
		return id;
	}

	public String getActivityClassName() {
		return activityClassName;
	}

	public String getFolder() {
		return folder;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public String getImage() {
		return image;
	}

	public PlaybackOrder getPlaybackOrder() {
		return playbackOrder;
	}

	public void setPlaybackOrder(PlaybackOrder playbackOrder) {
		this.playbackOrder = playbackOrder;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public PlaybackState getState() {
		return state;
	}

	public void setState(PlaybackState state) {
		this.state = state;
	}

	public int getCount() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		return isValidIndex(index) ? items.get(index).getUrl() : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUrl().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the item that follows the current one and returns its index, or -1, leaving the
	 * current index as it is, when the list has ended. At a track's end (AUTOMATIC) ONE_TRACK repeats
	 * the track; ALL_TRACKS starts over after the last one; SHUFFLE picks another item at random.
	 */
	public int next(AdvanceMode mode) {
		int count = items.size();
		if (count == 0) {
			return -1;
		}
		int index;
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			index = currentIndex;
		}
		else if (playbackOrder == PlaybackOrder.SHUFFLE) {
			index = randomOtherIndex();
		}
		else if (currentIndex + 1 < count) {
			index = currentIndex + 1;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS) {
			index = 0;
		}
		else {
			return -1;
		}
		currentIndex = index;
		return index;
	}

	/**
	 * Moves to the item before the current one and returns its index, or -1 at the start of the
	 * list unless ALL_TRACKS wraps to the last item. SHUFFLE picks another item at random.
	 */
	public int previous() {
		int count = items.size();
		if (count == 0) {
			return -1;
		}
		int index;
		if (playbackOrder == PlaybackOrder.SHUFFLE) {
			index = randomOtherIndex();
		}
		else if (currentIndex > 0) {
			index = Math.min(currentIndex, count) - 1;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS) {
			index = count - 1;
		}
		else {
			return -1;
		}
		currentIndex = index;
		return index;
	}

	private int randomOtherIndex() {
		int count = items.size();
		if (count == 1 || !isValidIndex(currentIndex)) {
			return RANDOM.nextInt(count);
		}
		int index = RANDOM.nextInt(count - 1);
		return index >= currentIndex ? index + 1 : index;
	}

	/**
	 * Same station: the same playlist id.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/**
	 * Same station with the same items in the same order.
	 */
	public boolean isSameAs(Playlist other) {
		if (!isSamePlaylist(other) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameItem(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(activityClassName);
		out.writeString(folder);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type);
		out.writeString(image);
		out.writeString(expandMode.name());
		out.writeString(playbackOrder.name());
		out.writeString(repeatMode.name());
		out.writeString(state.name());
		out.writeInt(currentIndex);
		out.writeTypedList(items);
	}

	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
		@Override
		public Playlist createFromParcel(Parcel in) {
			Playlist playlist = new Playlist();
			playlist.id = in.readString();
			playlist.activityClassName = in.readString();
			playlist.folder = in.readString();
			playlist.title = in.readString();
			playlist.description = in.readString();
			playlist.type = in.readString();
			playlist.image = in.readString();
			playlist.expandMode = ExpandMode.valueOf(in.readString());
			playlist.playbackOrder = PlaybackOrder.valueOf(in.readString());
			playlist.repeatMode = RepeatMode.valueOf(in.readString());
			playlist.state = PlaybackState.valueOf(in.readString());
			playlist.currentIndex = in.readInt();
			in.readTypedList(playlist.items, AudioItem.CREATOR);
			return playlist;
		}

		@Override
		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};
}
