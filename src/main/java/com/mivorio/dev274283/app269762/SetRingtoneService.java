package com.mivorio.dev274283.app269762;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies an item's sound into the public folder for a ringtone type, registers it in MediaStore,
 * makes it the default for that type and broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	static final String PREFIX = "com.mivorio.dev274283.app269762.SetRingtoneService.";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev274283.app269762.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		if (item.getTrackType().isLive()) {
			broadcastError(getString(R.string.unable_to_set_live_stream, getString(type == RingtoneManager.TYPE_ALARM
					? R.string.alarm_sound : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
					: R.string.ringtone)));
			return;
		}
		String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		File file = new File(dir, Uri.parse(item.getUrl()).getLastPathSegment());
		try {
			dir.mkdirs();
			copy(item, folder, file);
		}
		catch (IOException e) {
			file.delete();
			broadcastError(e.toString());
			return;
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, path.toLowerCase(Locale.US).endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// A sound set before under the same path is replaced rather than listed twice.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri uri = getContentResolver().insert(contentUri, values);
		if (uri == null) {
			broadcastError("Could not add " + path + " to the media store");
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

		Intent done = new Intent(PREFIX + "RINGTONE_SET");
		done.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(done);
	}

	/** Copies an asset from folder/url, or a remote file over HTTP, to the file. */
	private void copy(AudioItem item, String folder, File file) throws IOException {
		InputStream in;
		HttpURLConnection conn = null;
		if (item.isAsset()) {
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.getUrl() : item.getUrl());
		}
		else {
			conn = (HttpURLConnection) new URL(item.getUrl()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				throw new IOException("HTTP " + code + " for " + item.getUrl());
			}
			in = conn.getInputStream();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1; ) {
					out.write(buf, 0, n);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void broadcastError(String message) {
		Intent error = new Intent(PREFIX + "ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(error);
	}
}
