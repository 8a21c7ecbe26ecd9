/*
 * Runs SetRingtoneService.onHandleIntent directly with items from Radio32526's list. A receiver
 * with the screens' filter collects the service's broadcast. The tests then check the sound file
 * written under the public directory for its type, the media store row inserted for it, and the
 * default sound URI for that type. LegacyMediaStore takes the media store authority, and a
 * StationServer on Radio32526's port serves remote files and a failing route.
 */
package com.mivorio.dev274283.app269762;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.mivorio.dev274283.app269762.SetRingtoneService.";

	/**
	 * The media store as Android runs it for the app's target SDK 19: it takes the sound's path
	 * (_data) as given. Robolectric's own media provider follows the scoped-storage rules of SDK 29+,
	 * which refuse a given path.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Inserted rows in order. A row's id is its position plus one.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(new ContentValues(values));
			// The first insert returns id 1, the second id 2, and so on. row() subtracts 1 again,
			// so uri/3 maps to rows.get(2).
			return ContentUris.withAppendedId(uri, rows.size());
		}

		ContentValues row(Uri uri) {
			return rows.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public String getType(Uri uri) {
			// An id that was never inserted makes row() throw IndexOutOfBoundsException.
			return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Any query, update or delete throws, so a passing test shows that the paths it covers
			// never call these three.
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private LegacyMediaStore mediaStore;
	private StationServer station;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		// Registered under MediaStore.AUTHORITY, so resolver calls on media URIs reach this class
		// rather than Robolectric's provider.
		mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		station = new StationServer("radio32526", Host.stationPort(R.array.Radio32526_track_files)).start();
		// The screens' receiver filter (Radio32526.onStart).
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The station's items, built as Radio32526 builds its list.
		playlist = new PlaylistBuilder(app).setFolder("Radio32526/radio_playlist_269762_274283_32526")
				.setTrackResources(app, R.array.Radio32526_track_files, R.array.Radio32526_track_titles,
						R.array.Radio32526_track_descriptions, R.array.Radio32526_track_types)
				.setPlaylistName(Radio32526.class.getName()).build();
	}

	@After
	public void tearDown() {
		station.stop();
	}

	/** Runs the service with the intent Radio32526.setAsSound builds; returns its one broadcast. */
	private Intent setAsSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.getFolder());
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		// Removed so that a second call in the same test again starts from an empty list.
		return received.remove(0);
	}

	/** Checks the broadcast, that the default sound of the type is the file, and returns its row. */
	private ContentValues assertSetAs(Intent broadcast, int type, File file) {
		assertEquals(PREFIX + "RINGTONE_SET", broadcast.getAction());
		// The default URI the service set for the type must resolve to a row whose _data is the
		// written file's path.
		ContentValues row = mediaStore.row(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		return row;
	}

	private static File soundFile(String dir, String name) {
		return new File(Environment.getExternalStoragePublicDirectory(dir), name);
	}

	@Test
	public void assetSetAsNotificationSound() throws Exception {
		// Item 2 is bundled in the assets under the playlist's folder. The written file must match
		// the asset byte for byte, and a single read must fill the whole buffer.
		AudioItem jingle = playlist.getItem(2);
		File file = soundFile(Environment.DIRECTORY_NOTIFICATIONS, "radio32526_jingle.wav");

		ContentValues row = assertSetAs(setAsSound(jingle, RingtoneManager.TYPE_NOTIFICATION),
				RingtoneManager.TYPE_NOTIFICATION, file);
		InputStream asset = app.getAssets().open(playlist.getFolder() + "/radio32526_jingle.wav");
		byte[] expected = new byte[asset.available()];
		assertEquals(expected.length, asset.read(expected));
		asset.close();
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals(jingle.getTitle(), row.getAsString(MediaStore.MediaColumns.TITLE));
		// Setting the notification sound must leave the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void remoteFileSetAsAlarmSound() {
		File file = soundFile(Environment.DIRECTORY_ALARMS, "evening_show.wav");

		ContentValues row = assertSetAs(setAsSound(playlist.getItem(1), RingtoneManager.TYPE_ALARM),
				RingtoneManager.TYPE_ALARM, file);
		assertEquals(44 + 8000, file.length());
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
	}

	@Test
	public void liveItemAndFailedDownloadBroadcastError() {
		// Item 0 is a live stream. The service refuses it with the error broadcast and its
		// message.
		Intent error = setAsSound(playlist.getItem(0), RingtoneManager.TYPE_RINGTONE);
		assertEquals(PREFIX + "ERROR", error.getAction());
		assertEquals("A live stream cannot be set as ringtone.",
				error.getStringExtra("com.mivorio.dev274283.app269762.extra.ERROR_MESSAGE"));

		// The /error route makes the download fail. The message must contain 500, no file named
		// error may remain, no row may be inserted, and the ringtone default stays unset.
		AudioItem broken = new AudioItem("http://127.0.0.1:" + station.getPort() + "/error", "Broken", "", TrackType.FILE);
		error = setAsSound(broken, RingtoneManager.TYPE_RINGTONE);
		assertEquals(PREFIX + "ERROR", error.getAction());
		assertTrue(error.getStringExtra("com.mivorio.dev274283.app269762.extra.ERROR_MESSAGE").contains("500"));
		assertFalse(soundFile(Environment.DIRECTORY_RINGTONES, "error").exists());
		assertTrue(mediaStore.rows.isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
