/*
 * Handles the cache saver's result broadcasts, acting only on one whose file name matches the
 * service's savingFile. Saved, cancelled and failed saves all end the same way: the outcome is
 * rebroadcast and the saving state is cleared. Then any load that selectItem queued in
 * pendingLoadFile is started, so a switch of cache files goes ahead even when the save did not
 * succeed.
 */
package com.mivorio.dev274283.app269762;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev274283.app269762.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FILENAME");
			if (fileName != null && fileName.equals(this.service.savingFile)) {
				this.service.broadcastSaved(fileName);
				this.service.saving = false;
				this.service.savingFile = "";
				// pendingLoadFile is emptied after loadCache too, because loadCache skips a file
				// that is already being loaded and would then leave it set; for example, pending
				// "b.dat" while loadingFile is "b.dat".
				if (this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
					this.service.loadCache(this.service.pendingLoadFile);
					this.service.pendingLoadFile = "";
				}
			}
		} else if ("com.mivorio.dev274283.app269762.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FILENAME");
			if (fileName != null && fileName.equals(this.service.savingFile)) {
				this.service.broadcastCancelled(fileName);
				this.service.saving = false;
				this.service.savingFile = "";
				if (this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
					this.service.loadCache(this.service.pendingLoadFile);
					this.service.pendingLoadFile = "";
				}
			}
		} else if ("com.mivorio.dev274283.app269762.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FILENAME");
			if (fileName != null && fileName.equals(this.service.savingFile)) {
				this.service.broadcastError();
				this.service.saving = false;
				this.service.savingFile = "";
				if (this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
					this.service.loadCache(this.service.pendingLoadFile);
					this.service.pendingLoadFile = "";
				}
			}
		}

	}
}
