/*
 * Turns the file downloader's progress broadcasts into cache item state and into the service's own
 * AudioCache broadcasts. Each branch first requires a non-empty source URI that is still in the
 * cache, so broadcasts for items dequeued or removed meanwhile are ignored. DOWNLOADING and
 * DOWNLOADED are rebroadcast with the target path, CANCELLED only updates the state, and ERROR
 * updates the state and then sends an error broadcast.
 */
package com.mivorio.dev274283.app269762;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String fromUri;
		String error;
		String toPath;
		// This test is a separate if, outside the else-if chain; because the action strings
		// differ, at most one branch still runs for an intent.
		if ("com.mivorio.dev274283.app269762.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			fromUri = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				toPath = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.TO_PATH");
				this.service.cache.setState(fromUri, CacheItemState.DOWNLOADING);
				this.service.broadcastDownloading(fromUri, toPath);
			}
		}

		if ("com.mivorio.dev274283.app269762.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			fromUri = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				toPath = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.TO_PATH");
				// The downloaded flag is set as well as the state, because download and deleteItem
				// consult the flag through isDownloaded.
				this.service.cache.setDownloaded(fromUri, true);
				this.service.cache.setState(fromUri, CacheItemState.DOWNLOADED);
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev274283.app269762.extra.AUTOPLAY", false);
				this.service.broadcastDownloaded(fromUri, toPath, autoPlay);
			}
		} else if ("com.mivorio.dev274283.app269762.FileDownloader.broadcast.CANCELLED".equals(action)) {
			fromUri = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				this.service.cache.setState(fromUri, CacheItemState.CANCELLED);
			}
		} else if ("com.mivorio.dev274283.app269762.FileDownloader.broadcast.ERROR".equals(action)) {
			fromUri = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
				this.service.cache.setState(fromUri, CacheItemState.ERROR);
				error = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.ERROR_MESSAGE");
				// A non-empty ERROR_MESSAGE is passed to broadcastFileError and ends up in the
				// FILE extra; otherwise broadcastError sends an empty FILE.
				if (error != null && error.length() > 0) {
					this.service.broadcastFileError(error);
				} else {
					this.service.broadcastError();
				}
			}
		}

	}
}
