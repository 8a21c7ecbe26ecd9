/*
 * Keeps a map of audio items keyed by source URI and exposes it through the AudioCache interface,
 * delegating each call to the current map and returning fixed defaults when there is none.
 * Downloading, saving and loading run in separate services started by intent. The three receivers
 * registered in onCreate feed those services' result broadcasts back into this object's fields and
 * rebroadcast them under AudioCache actions. The string fields track one save and one load in
 * flight, and selectItem chains them so the current cache file is saved before the next is loaded.
 */
package com.mivorio.dev274283.app269762;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
	private final Handler      handler         = new Handler();
	/**
	 * File name of the save in flight, or empty. The saver receiver ignores broadcasts whose file
	 * name differs, and saveCache skips a request for this same name.
	 */
	String               savingFile;
	boolean              saving;
	/**
	 * File name of the load in flight, or empty; loader broadcasts are matched against it the same
	 * way savingFile is matched for saves.
	 */
	String               loadingFile;
	boolean              loading;
	// name of the currently loaded cache file; it is saved before another one is loaded
	String               loadedFile = "";
	// cache file to load once the current save has finished
	String               pendingLoadFile = "";
	/**
	 * Every assignment in this service gives it an AudioCacheMap, and the cast in saveCache relies
	 * on that. The loader receiver replaces it on each completed load, and onDestroy sets it to
	 * null, hence the null checks in every delegating method.
	 */
	AudioCache           cache           = new AudioCacheMap();
	private AudioCacheService$AudioCacheSaverReceiver  saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheService$FileDownloaderReceiver   downloaderReceiver;
	AudioCacheListener   listener;

	@Override
	public final void setListener(AudioCacheListener cacheListener) {
		// The listener is only stored on the service; the map gets its own listener in onCreate.
		this.listener = cacheListener;
	}

	@Override
	public final CacheItem getItem(String fileName) {
		// After onDestroy the map is null, so this and the other delegating methods return an
		// empty item, an empty string, NONE or false instead of throwing.
		return this.cache != null? this.cache.getItem(fileName): CacheItem.empty();
	}

	@Override
	public final void setPosition(String fromUri, int position) {
		if (this.cache != null) {
			this.cache.setPosition(fromUri, position);
		}
	}

	@Override
	public final void setState(String fromUri, CacheItemState state) {
		if (this.cache != null) {
			this.cache.setState(fromUri, state);
		}
	}

	@Override
	public final void setPath(String fromUri, String toPath) {
		if (this.cache != null) {
			this.cache.setPath(fromUri, toPath);
		}
	}

	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (this.cache != null) {
			this.cache.setDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public final void setPositionAndState(String fromUri, int position, CacheItemState state) {
		if (this.cache != null) {
			this.cache.setPositionAndState(fromUri, position, state);
		}
	}

	@Override
	public final String getCacheDirectory() {
		return this.cache != null? this.cache.getCacheDirectory(): "";
	}

	@Override
	public final CacheItemState getState(String fromUri) {
		return this.cache != null? this.cache.getState(fromUri): CacheItemState.NONE;
	}

	@Override
	public final boolean isDownloaded(String fromUri) {
		return this.cache != null? this.cache.isDownloaded(fromUri): false;
	}

	@Override
	public final boolean contains(String fromUri) {
		return this.cache != null? this.cache.contains(fromUri): false;
	}

	@Override
	public final String getFileName(String path) {
		return this.cache != null? this.cache.getFileName(path): "";
	}

	@Override
	public final String getPath(String fromUri) {
		return this.cache != null? this.cache.getPath(fromUri): "";
	}

	@Override
	public final String generatePath(String fromUri) {
		return this.cache != null? this.cache.generatePath(fromUri): "";
	}

	@Override
	public final void remove(String fromUri, boolean deleteFile) {
		if (this.cache != null) {
			this.cache.remove(fromUri, deleteFile);
		}
	}

	/**
	 * Takes a QUEUED item (a DOWNLOADING one too when cancelRunning, whose download is cancelled)
	 * out of the cache, so the downloader's later broadcasts for it are ignored.
	 */
	public final void dequeue(String fromUri, boolean cancelRunning, boolean deleteFile) {
		CacheItemState state = this.getState(fromUri);
		// && binds tighter than ||, so a QUEUED item always qualifies, while a DOWNLOADING one
		// needs cancelRunning; for example, DOWNLOADING with cancelRunning false leaves the item
		// untouched.
		if (state == CacheItemState.QUEUED || cancelRunning && state == CacheItemState.DOWNLOADING) {
			// The cancel goes first because it reads the item's state, which remove takes away;
			// for a QUEUED item it sends nothing and the removal alone applies.
			this.cancelDownload(fromUri);
			this.remove(fromUri, deleteFile);
		}
	}

	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
		boolean result = false;
		if (this.cache != null && fromUri != null && fromUri.length() > 0) {
			String toPath;
			// When overwrite is false and the item is flagged as downloaded with its file still on
			// disk, no download starts: the item is set READY and ALREADY_IN_CACHE is broadcast. A
			// flagged item whose file is gone falls through to a fresh download.
			if (!overwrite && this.cache.isDownloaded(fromUri)) {
				toPath = this.cache.getPath(fromUri);
				if (new File(toPath).exists()) {
					this.cache.setState(fromUri, CacheItemState.READY);
					Intent alreadyDownloadedIntent = new Intent();
					alreadyDownloadedIntent.setAction("com.mivorio.dev274283.app269762.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyDownloadedIntent.addCategory("android.intent.category.DEFAULT");
					alreadyDownloadedIntent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", fromUri);
					alreadyDownloadedIntent.putExtra("com.mivorio.dev274283.app269762.extra.TO_PATH", toPath);
					alreadyDownloadedIntent.putExtra("com.mivorio.dev274283.app269762.extra.AUTOPLAY", autoPlay);
					this.sendBroadcast(alreadyDownloadedIntent);
					result = true;
					return result;
				}
			}

			// With downloads disabled by SettingsFlags nothing is queued and the method returns
			// false, as it also does for a null map or an empty URI.
			if (SettingsFlags.canDownload()) {
				// The item is queued and its generated path stored before the downloader is
				// started; TO_PATH is then read back from the map, so it carries the stored path.
				this.cache.setState(fromUri, CacheItemState.QUEUED);
				File dir = new File(this.cache.getCacheDirectory());
				dir.mkdirs();
				toPath = this.cache.generatePath(fromUri);
				this.cache.setPath(fromUri, toPath);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.mivorio.dev274283.app269762.extra.TO_PATH", this.cache.getPath(fromUri));
				downloadIntent.putExtra("com.mivorio.dev274283.app269762.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev274283.app269762.extra.AUTOPLAY", autoPlay);
				// The downloader is always told not to overwrite; the overwrite argument only
				// decides whether the existing-file shortcut above is skipped.
				downloadIntent.putExtra("com.mivorio.dev274283.app269762.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivorio.dev274283.app269762.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				this.startService(downloadIntent);
				result = true;
			}
		}

		return result;
	}

	private void saveCache(String fileName) {
		// A second request for the file already being saved is dropped. A request for a different
		// file replaces savingFile, after which the earlier save's broadcasts no longer match in
		// the saver receiver.
		if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFile)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The cast picks the Parcelable overload of putExtra, matching the getParcelableExtra
			// the loader receiver uses to read a map back.
			saveIntent.putExtra("com.mivorio.dev274283.app269762.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
			saveIntent.putExtra("com.mivorio.dev274283.app269762.extra.FILENAME", fileName);
			this.saving = true;
			this.savingFile = fileName;
			this.startService(saveIntent);
		}
	}

	final void loadCache(String fileName) {
		// Same guard as saveCache, checked against loadingFile. A load started here for the
		// pending file clears pendingLoadFile, so the saver receiver will not start it again.
		if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFile)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.mivorio.dev274283.app269762.extra.FILENAME", fileName);
			this.loading = true;
			this.loadingFile = fileName;
			this.startService(loadIntent);
			if (fileName.equals(this.pendingLoadFile)) {
				this.pendingLoadFile = "";
			}
		}
	}

	// switches to another cache file, saving the current one first
	public final void selectItem(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			// loadedFile is set only when a load completes, so until then each call loads
			// directly. Afterwards, with loadedFile "a.dat", selecting "b.dat" saves "a.dat" and
			// leaves "b.dat" pending for the saver receiver, while selecting "a.dat" again cancels
			// any pending switch.
			if (this.loadedFile != null && this.loadedFile.length() != 0) {
				if (!fileName.equals(this.loadedFile)) {
					this.pendingLoadFile = fileName;
					this.saveCache(this.loadedFile);
				} else {
					this.pendingLoadFile = "";
				}
			} else {
				this.loadCache(fileName);
			}
		}
	}

	public final void cancelDownload(String fromUri) {
		Intent cancelIntent;
		if (this.cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItemState state = this.cache.getState(fromUri);
			// Only a DOWNLOADING item gets a cancel intent, addressed by action rather than by
			// component; QUEUED and every other state send nothing.
			if (state != CacheItemState.QUEUED) {
				if (state == CacheItemState.DOWNLOADING) {
					cancelIntent = new Intent("com.mivorio.dev274283.app269762.FileDownloader.action.CANCEL");
					cancelIntent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", fromUri);
					this.startService(cancelIntent);
				}
			}
		}

	}

	public final boolean deleteItem(String fromUri) {
		boolean success = false;
		String toPath;
		// Returns true whenever this guard passes, including when the stored path is empty and
		// nothing is done, and before an asynchronous delete has finished.
		if (this.cache != null && fromUri != null && fromUri.length() > 0 && SettingsFlags.canDownload() && this.cache.isDownloaded(fromUri)) {
			toPath = this.cache.getPath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				File file = new File(toPath);
				// An existing file is handed to FileDeleteTask, with DeleteCallback given the URI
				// and path. When the file is already gone, the item is reset at once to not
				// downloaded and READY.
				if (file.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new DeleteCallback(this, fromUri, toPath));
					deleteTask.execute(toPath);
				} else {
					this.cache.setDownloaded(fromUri, false);
					this.cache.setState(fromUri, CacheItemState.READY);
				}
			}

			success = true;
		}

		return success;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On TIRAMISU and later the receivers are registered as not exported, so broadcasts from
		// other apps do not reach them; earlier versions use the plain registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onCreate() {
		// Both null and AudioCacheMap.EMPTY are replaced, so the listener below is never attached
		// to EMPTY.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}

		this.cache.setListener(new ServiceCacheListener(this));
		IntentFilter filter;
		// Each receiver is created and registered only while its field is null, so a repeat of
		// this setup does not register twice. Registering the saver and loader receivers also
		// resets the matching in-flight state.
		if (this.downloaderReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev274283.app269762.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev274283.app269762.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev274283.app269762.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev274283.app269762.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (this.downloaderReceiver != null) {
				this.registerAppReceiver(this.downloaderReceiver, filter);
			}
		}

		if (this.saverReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev274283.app269762.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev274283.app269762.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev274283.app269762.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if (this.saverReceiver != null) {
				this.registerAppReceiver(this.saverReceiver, filter);
				this.saving = false;
				this.savingFile = "";
			}
		}

		if (this.loaderReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev274283.app269762.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev274283.app269762.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev274283.app269762.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (this.loaderReceiver != null) {
				this.registerAppReceiver(this.loaderReceiver, filter);
				this.loading = false;
				this.loadingFile = "";
			}
		}

	}

	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFile = "";
		}

		if (this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFile = "";
		}

		// The saver receiver is already unregistered, so this final save's result is not handled
		// here. savingFile was cleared just above, so the duplicate guard in saveCache cannot skip
		// the save. The call must come before the map is set to null, because saveCache needs the
		// map.
		this.saveCache(this.loadedFile);
		if (this.cache != null) {
			this.cache.setListener(null);
		}

		this.cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START only starts the service, SET_ITEM is accepted and ignored, and an unknown action
		// falls through to the return. SAVE_CACHE and LOAD_CACHE fall back to the default cache
		// file name when none is given.
		if (!action.equals("com.mivorio.dev274283.app269762.AudioCache.action.START")) {
			if (action.equals("com.mivorio.dev274283.app269762.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FILENAME");
				if (fileName == null || fileName.length() == 0) {
					fileName = "com.mivorio.dev274283.app269762_cache.dat";
				}

				this.saveCache(fileName);
			} else if (action.equals("com.mivorio.dev274283.app269762.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FILENAME");
				if (fileName == null || fileName.length() == 0) {
					fileName = "com.mivorio.dev274283.app269762_cache.dat";
				}

				this.loadCache(fileName);
			} else if (!action.equals("com.mivorio.dev274283.app269762.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.mivorio.dev274283.app269762.AudioCache.action.DOWNLOAD")) {
					String fromUri = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FROM_URI");
					boolean overwrite = intent.getBooleanExtra("com.mivorio.dev274283.app269762.extra.OVERWRITE", false);
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev274283.app269762.extra.AUTOPLAY", false);
					this.download(fromUri, overwrite, autoPlay);
				} else if (action.equals("com.mivorio.dev274283.app269762.AudioCache.action.DELETE")) {
					String fromUri = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FROM_URI");
					this.deleteItem(fromUri);
				}
			}
		}

		// START_NOT_STICKY means that if the process is killed, the system does not recreate the
		// service to redeliver a command.
		return START_NOT_STICKY;
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev274283.app269762.AudioCache.broadcast.DOWNLOADING");
		// Each outgoing broadcast adds the DEFAULT category, so a receiving filter must list that
		// category to match.
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev274283.app269762.extra.TO_PATH", toPath);
		this.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev274283.app269762.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev274283.app269762.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev274283.app269762.extra.AUTOPLAY", autoPlay);
		this.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev274283.app269762.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev274283.app269762.extra.TO_PATH", toPath);
		this.sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev274283.app269762.AudioCache.broadcast.SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev274283.app269762.extra.FILENAME", fileName);
		this.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev274283.app269762.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev274283.app269762.extra.FILENAME", fileName);
		this.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		// broadcastError, broadcastFileError and broadcastErrorMessage share the ERROR action, so
		// receivers tell them apart only by the FILE and ERROR_MESSAGE extras; here FILE is empty.
		intent.setAction("com.mivorio.dev274283.app269762.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev274283.app269762.extra.FILE", "");
		this.sendBroadcast(intent);
	}

	final void broadcastFileError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev274283.app269762.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev274283.app269762.extra.FILE", file);
		this.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev274283.app269762.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev274283.app269762.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev274283.app269762.extra.FILE", fromUri);
		this.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev274283.app269762.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev274283.app269762.extra.FILENAME", fileName);
		this.sendBroadcast(intent);
	}

	final void broadcastStatusChange(String fromUri, CacheItemState status) {
		Intent statusChangeIntent = new Intent();
		statusChangeIntent.setAction("com.mivorio.dev274283.app269762.AudioCache.broadcast.STATUS_CHANGE");
		statusChangeIntent.addCategory("android.intent.category.DEFAULT");
		// The state travels as its enum name, so a receiver turns it back with
		// CacheItemState.valueOf; status must not be null.
		statusChangeIntent.putExtra("com.mivorio.dev274283.app269762.extra.STATUS", status.name());
		statusChangeIntent.putExtra("com.mivorio.dev274283.app269762.extra.FILE", fromUri);
		this.sendBroadcast(statusChangeIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
}
