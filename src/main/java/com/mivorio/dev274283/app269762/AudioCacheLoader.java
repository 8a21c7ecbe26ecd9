package com.mivorio.dev274283.app269762;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the app's file named in FILENAME and broadcasts LOADED with it in
 * AUDIO_CACHE, or ERROR; both carry the FILENAME. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FILENAME");
		AudioCacheMap cache;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(this.openFileInput(fileName)));
			try {
				cache = AudioCacheMap.read(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			cache = new AudioCacheMap();
		} catch (IOException e) {
			cache = null;
		}

		Intent result = new Intent();
		if (cache != null) {
			result.setAction("com.mivorio.dev274283.app269762.AudioCacheLoader.broadcast.LOADED");
			result.putExtra("com.mivorio.dev274283.app269762.extra.AUDIO_CACHE", cache);
		} else {
			result.setAction("com.mivorio.dev274283.app269762.AudioCacheLoader.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev274283.app269762.extra.FILENAME", fileName);
		this.sendBroadcast(result);
	}
}
