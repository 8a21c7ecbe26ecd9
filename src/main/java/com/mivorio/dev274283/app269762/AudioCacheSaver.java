/*
 * Handles each intent on the IntentService worker thread. The map arrives as a parcel and is
 * written with AudioCacheMap.write into a private app file, replacing its old contents. The reply
 * repeats the FILENAME so the sender can match it to its request.
 */
package com.mivorio.dev274283.app269762;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's file named in FILENAME and broadcasts SAVED or ERROR
 * with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev274283.app269762.extra.AUDIO_CACHE");
		// SAVED stays unless opening, writing or closing the file throws an IOException.
		String action = "com.mivorio.dev274283.app269762.AudioCacheSaver.broadcast.SAVED";
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE)));
			try {
				cache.write(out);
			} finally {
				// close flushes the buffered bytes, so a failure there also turns the reply into
				// ERROR.
				out.close();
			}
		} catch (IOException e) {
			action = "com.mivorio.dev274283.app269762.AudioCacheSaver.broadcast.ERROR";
		}

		Intent result = new Intent(action);
		// AudioCacheLoader's broadcasts carry the same default category.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev274283.app269762.extra.FILENAME", fileName);
		this.sendBroadcast(result);
	}
}
