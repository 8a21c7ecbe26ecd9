/*
 * Runs each request on the IntentService worker thread. It reads the item, asset folder and
 * ringtone type from PREFIX-named extras and refuses live streams. It then copies the sound, from
 * the app's assets or over HTTP, into the public alarms, notifications or ringtones directory.
 * Finally it inserts a MediaStore row flagged for that type and sets it as the system default.
 * Every path ends in one broadcast: PREFIX + "RINGTONE_SET" on success, or PREFIX + "ERROR" with a
 * message.
 */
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
import java.net.URLConnection;

/**
 * Copies an item's sound into the public folder for a ringtone type, registers it in MediaStore,
 * makes it the default for that type and broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	static final String PREFIX = "com.mivorio.dev274283.app269762.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// The type defaults to TYPE_RINGTONE. Any type other than alarm or notification is treated
		// as a ringtone for the folder, the label and the MediaStore flags.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean alarm = type == RingtoneManager.TYPE_ALARM, notification = type == RingtoneManager.TYPE_NOTIFICATION;
		if (item.getTrackType().isLive()) {
			broadcastError(getString(R.string.unable_to_set_live_stream,
					getString(alarm ? R.string.alarm_sound : notification ? R.string.notification_sound : R.string.ringtone)));
			return;
		}
		File dir = Environment.getExternalStoragePublicDirectory(alarm ? Environment.DIRECTORY_ALARMS
				: notification ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		// The file is named after the URL's last path segment, so items with the same file name
		// write to the same file.
		File file = new File(dir, Uri.parse(item.getUrl()).getLastPathSegment());
		try {
			dir.mkdirs();
			// An empty folder uses the URL itself as the asset path. Otherwise, folder "sounds"
			// and URL "bell.mp3" open "sounds/bell.mp3".
			InputStream in = item.isAsset() ? getAssets().open(folder.length() == 0 ? item.getUrl() : folder + "/" + item.getUrl())
					: HttpDownloader.openConnection(item.getUrl(), null, null, 15000, 30000).getInputStream();
			// The nested finally blocks close the output and then the input, each even when the
			// copy throws.
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				}
				finally {
					out.close();
				}
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			// The partly copied file is removed so nothing incomplete stays in the public folder.
			file.delete();
			broadcastError(e.toString());
			return;
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		// The MIME type is guessed from the file extension and is null when the extension is not
		// known.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
		// Exactly one of the three flags is true, matching the folder chosen above.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, !alarm && !notification);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, notification);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, alarm);
		// getContentUriForPath picks the audio table that fits where the file was written.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
		// When the insert fails, the default is not changed, but the copied file stays on disk.
		if (uri == null) {
			broadcastError("Could not add " + path + " to the media store");
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
	}

	private void broadcastError(String message) {
		// The message rides under the app's extra.ERROR_MESSAGE key.
		sendBroadcast(new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev274283.app269762.extra.ERROR_MESSAGE", message));
	}
}
