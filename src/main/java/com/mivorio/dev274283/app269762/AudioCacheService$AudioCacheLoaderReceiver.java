/*
 * Handles the cache loader's result broadcasts for AudioCacheService, acting only on one whose
 * file name matches the service's loadingFile. A completed load installs the parcelled map as the
 * service's cache and records it as loadedFile. Every outcome is rebroadcast, and the loading
 * state is then cleared.
 */
package com.mivorio.dev274283.app269762;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev274283.app269762.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FILENAME");
			// Broadcasts for any file other than the current loadingFile, such as a superseded
			// load, are dropped. Resetting loadingFile to an empty string afterwards also drops a
			// repeated broadcast for the same file.
			if (fileName != null && fileName.equals(this.service.loadingFile)) {
				// The loaded file becomes loadedFile, so the next selectItem saves it before
				// switching.
				this.service.loadedFile = fileName;
				this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev274283.app269762.extra.AUDIO_CACHE");
				if (fileName.equals(this.service.pendingLoadFile)) {
					this.service.pendingLoadFile = "";
				}

				// The parcelled map has replaced the service's earlier map, so the listener is
				// attached to this new object before the loaded broadcast goes out.
				this.service.cache.setListener(new CacheLoadListener(this));
				this.service.broadcastLoaded(fileName);
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		} else if ("com.mivorio.dev274283.app269762.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FILENAME");
			if (fileName != null && fileName.equals(this.service.loadingFile)) {
				this.service.broadcastCancelled(fileName);
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		} else if ("com.mivorio.dev274283.app269762.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FILENAME");
			if (fileName != null && fileName.equals(this.service.loadingFile)) {
				this.service.broadcastError();
				this.service.loading = false;
				this.service.loadingFile = "";
			}
		}

	}
}
