/*
 * Saves a playlist as one JSON object and loads it in two steps: readFile parses the file and
 * takes only its id and timestamp, then createPlaylist builds a Playlist from the parsed object
 * kept in json. Each item carries its url, title, description, track type and tags; the playlist's
 * playback state is not stored. state goes from PENDING to RUNNING, then FINISHED or FAILED, and
 * is checked between buffer reads.
 */
package com.mivorio.dev274283.app269762;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a playlist as JSON to the app's files and reads it back, with the time it was saved. The
 * playlist managers may set {@link #state} to CANCELLED from another thread to stop a read.
 */
public class PlaylistSerializer {

	/**
	 * Taken from the playlist when writing and from the file after readFile.
	 */
	public String id;
	public long timestamp;
	public volatile TaskState state = TaskState.PENDING;
	private Playlist playlist;
	/**
	 * Parsed file kept by readFile for createPlaylist; null until a read gets past parsing.
	 */
	private JSONObject json;

	PlaylistSerializer() {
	}

	PlaylistSerializer(Playlist playlist) {
		this.playlist = playlist;
		this.id = playlist.getId();
	}

	/**
	 * Reads the file written by writeFile; FileNotFoundException when there is none, IOException
	 * when it cannot be read or parsed.
	 */
	void readFile(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		FileInputStream in = context.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			// Stops reading as soon as state leaves RUNNING, so a cancel takes effect within one 8
			// KiB buffer.
			for (int n = in.read(buffer); n != -1 && state == TaskState.RUNNING; n = in.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
		}
		finally {
			in.close();
		}
		// A cancelled read returns without parsing, leaving json, id and timestamp as they were;
		// callers see it through isCancelled.
		if (state != TaskState.RUNNING) {
			return;
		}
		try {
			json = new JSONObject(bytes.toString("UTF-8"));
			id = json.getString("id");
			timestamp = json.getLong("timestamp");
			state = TaskState.FINISHED;
		}
		catch (JSONException e) {
			state = TaskState.FAILED;
			// FAILED is set before throwing so hasFailed reports the bad file after the exception
			// is caught.
			throw new IOException("Unreadable playlist file: " + filename, e);
		}
	}

	/**
	 * The playlist read by readFile.
	 */
	Playlist createPlaylist(Context context) throws IOException {
		// Needs json from a readFile that parsed the file.
		try {
			Playlist result = new Playlist();
			result.id = json.getString("id");
			result.activityClassName = json.getString("activityClassName");
			result.folder = json.getString("folder");
			result.title = json.getString("title");
			result.description = json.getString("description");
			result.type = json.getString("type");
			result.image = json.getString("image");
			result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			result.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
			result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// The playback state is not in the file, so the loaded playlist keeps Playlist's
			// default Stopped.
			result.currentIndex = json.getInt("currentIndex");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				AudioItem audioItem = new AudioItem(item.getString("url"), item.getString("title"),
						item.getString("description"), TrackType.valueOf(item.getString("trackType")));
				// optString gives an empty string for a missing tag; writeFile's put drops a null
				// tag from the object, so a null album comes back as an empty string.
				audioItem.album = item.optString("album");
				audioItem.artist = item.optString("artist");
				audioItem.year = item.optString("year");
				audioItem.genre = item.optString("genre");
				result.items.add(audioItem);
			}
			return result;
		}
		catch (JSONException | IllegalArgumentException e) {
			// Unknown enum names make valueOf throw IllegalArgumentException, handled here like
			// bad JSON.
			state = TaskState.FAILED;
			throw new IOException("Unreadable playlist: " + id, e);
		}
	}

	/**
	 * Writes the playlist with the current time as its timestamp.
	 */
	void writeFile(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		// Taken before the object is built, so the field and the file hold the same time.
		timestamp = System.currentTimeMillis();
		try {
			JSONObject out = new JSONObject();
			out.put("id", playlist.id);
			out.put("timestamp", timestamp);
			out.put("activityClassName", playlist.activityClassName);
			out.put("folder", playlist.folder);
			out.put("title", playlist.title);
			out.put("description", playlist.description);
			out.put("type", playlist.type);
			out.put("image", playlist.image);
			out.put("expandMode", playlist.expandMode.name());
			out.put("playbackOrder", playlist.playbackOrder.name());
			out.put("repeatMode", playlist.repeatMode.name());
			out.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem audioItem : playlist.items) {
				JSONObject item = new JSONObject();
				item.put("url", audioItem.getUrl());
				item.put("title", audioItem.getTitle());
				item.put("description", audioItem.getDescription());
				item.put("trackType", audioItem.getTrackType().name());
				item.put("album", audioItem.album);
				item.put("artist", audioItem.artist);
				item.put("year", audioItem.year);
				item.put("genre", audioItem.genre);
				items.put(item);
			}
			out.put("items", items);
			// MODE_PRIVATE replaces any earlier file of this name.
			FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				file.write(out.toString().getBytes("UTF-8"));
			}
			finally {
				file.close();
			}
			state = TaskState.FINISHED;
		}
		catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Unable to write playlist: " + filename, e);
		}
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean hasFailed() {
		return state == TaskState.FAILED;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
