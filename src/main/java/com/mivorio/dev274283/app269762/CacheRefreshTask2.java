/*
 * Runs the same cache reconciliation for Radio32526 on a background thread. Each playlist item is
 * checked: stale auto-cached entries are removed, queued entries are dequeued when auto-dequeue is
 * on, and playback states are broadcast relative to the service's current item. The Boolean result
 * tells onPostExecute whether to redraw the list. If no audio service is bound, only the
 * auto-cache pruning runs.
 */
package com.mivorio.dev274283.app269762;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2
		extends AsyncTask {
	/**
	 * Has to be set before the task is executed, since the background work dereferences it
	 * immediately.
	 */
	Radio32526 outer;

	protected final void onCancelled() {
	}

	protected final void onPostExecute(Object obj) {
		Boolean result = (Boolean) obj;

		// A cancelled task leaves the adapter untouched even if changes were made.
		if (!isCancelled() && result.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter) outer.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	protected final Object doInBackground(Object obj[]) {
		boolean flag = false;

		if (outer.playlist != null && outer.audioCacheService != null) {
			boolean autoCacheEnabledFlag = CachePreferences.isAutoCacheEnabled();

			boolean autoDequeueFlag = CachePreferences.isAutoDequeueEnabled();

			if (outer.audioService != null) {
				// When the service holds another playlist, a placeholder item stands in for the
				// current one. Both uses of flag6 are also gated on isLoadedPlaylistFlag, so its
				// value is then irrelevant.
				boolean isLoadedPlaylistFlag = outer.playlist.isSamePlaylist(outer.audioService.getPlaylist());

				AudioItem currentItem = null;

				if (isLoadedPlaylistFlag) {
					currentItem = outer.audioService.getCurrentItem();
				}
				else {
					currentItem = AudioItem.empty();
				}

				int plCount = outer.playlist.getCount();

				// isCancelled() is tested per item, so cancellation ends the loop early.
				for (int i = 0; i < plCount && !isCancelled(); i++) {

					AudioItem audioitem = outer.playlist.getItem(i);

					if (audioitem != null) {

						String s = audioitem.getUrl();
						boolean flag6 = audioitem.isSameItem(currentItem);

						if (outer.audioCacheService.contains(s)) {
							CacheItem cacheitem = outer.audioCacheService.getItem(s);

							// Auto-cached entries go when auto caching is off or isInPlaylist is
							// false.
							if (cacheitem.isAutoCached() && (!autoCacheEnabledFlag || !outer.isInPlaylist(s))) {
								outer.audioCacheService.remove(s, false);
								flag = true;
							}

							CacheItemState cacheitemstate = cacheitem.getState();

							if (autoDequeueFlag && cacheitemstate == CacheItemState.QUEUED) {
								if (audioitem.isCacheable() && !audioitem.getCacheOptions().isPinned()) {
									outer.audioCacheService.dequeue(audioitem.getUrl(), false, false);
								}
							}
							else if ((cacheitemstate == CacheItemState.PLAYING || cacheitemstate == CacheItemState.STREAMING) && (!isLoadedPlaylistFlag || !flag6)) {
								// Example: a cached item showing STREAMING that is no longer the
								// service's current item gets STOPPED, and flag turns true.
								outer.audioCacheService.broadcastStatusChange(s, CacheItemState.STOPPED);
								flag = true;
							}
						}

						// Only the service's current item from this playlist is rebroadcast; when
						// the service is neither playing nor paused, no status is sent.
						if (isLoadedPlaylistFlag && flag6) {
							if (outer.audioService.isPlaying()) {
								if (outer.audioService.isStreaming()) {
									outer.audioCacheService.broadcastStatusChange(s, CacheItemState.STREAMING);
									flag = true;
								}
								else {
									outer.audioCacheService.broadcastStatusChange(s, CacheItemState.PLAYING);
									flag = true;
								}
							}
							else if (outer.audioService.isPaused()) {
								outer.audioCacheService.broadcastStatusChange(s, CacheItemState.PAUSED);
								flag = true;
							}
						}
					}
				}
			}
			else {
				int plCount = outer.playlist.getCount();

				for (int j = 0; j < plCount && !isCancelled(); j++) {
					AudioItem audioItem = outer.playlist.getItem(j);

					if (audioItem != null) {
						String s2 = audioItem.getUrl();

						if (outer.audioCacheService.contains(s2)) {
							CacheItem cacheItem = outer.audioCacheService.getItem(s2);
							if (cacheItem.isAutoCached() && (!autoCacheEnabledFlag || !outer.isInPlaylist(s2))) {
								outer.audioCacheService.remove(s2, false);
								flag = true;
							}
						}
					}
				}
			}
		}
		return new Boolean(flag);
	}

}
