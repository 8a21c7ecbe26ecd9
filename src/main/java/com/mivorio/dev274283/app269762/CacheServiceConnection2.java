/*
 * Binds the activity to the cache service. On connect it stores the service, marks it bound and
 * loads the saved cache file; on disconnect it clears the flag, then has the activity release its
 * side.
 */
package com.mivorio.dev274283.app269762;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2
		implements ServiceConnection {

	final Radio32526 radio;

	CacheServiceConnection2(Radio32526 radio) {
		this.radio = radio;
	}

	public void onServiceConnected(ComponentName componentName, IBinder binder) {
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		radio.audioCacheBound = true;

		radio.audioCacheService.loadCache("Radio32526_cache.dat");
	}

	public void onServiceDisconnected(ComponentName componentName) {
		radio.audioCacheBound = false;

		radio.releaseCacheService();
	}

}
