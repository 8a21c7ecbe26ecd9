package com.mivorio.dev274283.app269762;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds playlists. With a Context it builds straight from the track resource arrays; with a
 * playlist id and activity class name it is the playlist managers' expander, which fetches each
 * live .pls or .m3u station list over HTTP and adds its streams as live items. cancel() stops it
 * between entries.
 */
public class PlaylistBuilder {

	private final Playlist playlist = new Playlist();
	private volatile TaskState state = TaskState.PENDING;

	PlaylistBuilder(Context context) {
	}

	PlaylistBuilder(String id, String activityClassName) {
		playlist.id = id;
		playlist.folder = id;
		playlist.activityClassName = activityClassName;
	}

	String getId() {
		return playlist.id;
	}

	/**
	 * The asset folder of the station, which is also the playlist's id.
	 */
	PlaylistBuilder setFolder(String folder) {
		playlist.folder = folder;
		playlist.id = folder;
		return this;
	}

	PlaylistBuilder setPlaylistName(String activityClassName) {
		playlist.activityClassName = activityClassName;
		return this;
	}

	PlaylistBuilder setExpandMode(ExpandMode expandMode) {
		playlist.expandMode = expandMode;
		return this;
	}

	PlaylistBuilder setPlaybackOrder(PlaybackOrder playbackOrder) {
		playlist.playbackOrder = playbackOrder;
		return this;
	}

	PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		playlist.repeatMode = repeatMode;
		return this;
	}

	PlaylistBuilder setTitle(String title) {
		playlist.title = title;
		return this;
	}

	PlaylistBuilder setDescription(String description) {
		playlist.description = description;
		return this;
	}

	PlaylistBuilder setType(String type) {
		playlist.type = type;
		return this;
	}

	PlaylistBuilder setImage(String image) {
		playlist.image = image;
		return this;
	}

	/**
	 * Adds one item for each entry of the resource arrays, as they are, without fetching anything.
	 */
	PlaylistBuilder setTrackResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
			int typesResId) {
		Resources resources = context.getResources();
		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] types = resources.getStringArray(typesResId);
		for (int i = 0; i < files.length; i++) {
			playlist.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
					TrackType.fromName(entry(types, i))));
		}
		return this;
	}

	/**
	 * Adds the entries of the resource arrays, expanding each live station list into its streams.
	 * A station list that cannot be fetched fails the build.
	 */
	PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		if (state == TaskState.PENDING) {
			state = TaskState.RUNNING;
		}
		for (int i = 0; i < files.length && state == TaskState.RUNNING; i++) {
			String title = entry(titles, i);
			String description = entry(descriptions, i);
			TrackType type = TrackType.fromName(entry(types, i));
			if (type.isLive() && Playlist.isStationList(files[i])) {
				try {
					addStreams(files[i], title, description);
				}
				catch (IOException e) {
					e.printStackTrace();
					if (state == TaskState.RUNNING) {
						state = TaskState.FAILED;
					}
				}
			}
			else {
				playlist.items.add(new AudioItem(files[i], title, description, type));
			}
		}
		return this;
	}

	private void addStreams(String url, String title, String description) throws IOException {
		HttpURLConnection connection = HttpDownloader.openConnection(url, "*/*", null, 15000, 15000);
		List<String[]> streams = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		try {
			String extinfTitle = null;
			for (String line = reader.readLine(); line != null && state == TaskState.RUNNING; line = reader.readLine()) {
				line = line.trim();
				String key = line.toLowerCase(Locale.US);
				if (key.startsWith("file")) {
					int number = entryNumber(key);
					set(streams, number, 0, line.substring(line.indexOf('=') + 1).trim());
				}
				else if (key.startsWith("title")) {
					set(streams, entryNumber(key), 1, line.substring(line.indexOf('=') + 1).trim());
				}
				else if (key.startsWith("#extinf:")) {
					extinfTitle = line.substring(line.indexOf(',') + 1).trim();
				}
				else if (key.startsWith("http://") || key.startsWith("https://")) {
					streams.add(new String[] {line, extinfTitle});
					extinfTitle = null;
				}
			}
		}
		finally {
			reader.close();
			connection.disconnect();
		}
		for (String[] stream : streams) {
			if (stream != null && stream[0] != null) {
				String streamTitle = (stream[1] != null && stream[1].length() > 0) ? stream[1] : title;
				playlist.items.add(new AudioItem(stream[0], streamTitle, description, TrackType.LIVE));
			}
		}
	}

	/**
	 * The number of a .pls key such as "File2=" or "Title2=", counted from 1.
	 */
	private static int entryNumber(String key) {
		int start = 0;
		while (start < key.length() && !Character.isDigit(key.charAt(start))) {
			start++;
		}
		int end = key.indexOf('=');
		try {
			return Integer.parseInt(key.substring(start, end));
		}
		catch (RuntimeException e) {
			return -1;
		}
	}

	private static void set(List<String[]> streams, int number, int field, String value) {
		if (number < 1) {
			return;
		}
		while (streams.size() < number) {
			streams.add(new String[2]);
		}
		streams.get(number - 1)[field] = value;
	}

	private static String entry(String[] values, int index) {
		return (values != null && index < values.length) ? values[index] : "";
	}

	/**
	 * The playlist, or null when expanding failed or was cancelled.
	 */
	Playlist build() {
		if (state == TaskState.FAILED || state == TaskState.CANCELLED) {
			return null;
		}
		state = TaskState.FINISHED;
		return playlist;
	}

	void cancel() {
		state = TaskState.CANCELLED;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
