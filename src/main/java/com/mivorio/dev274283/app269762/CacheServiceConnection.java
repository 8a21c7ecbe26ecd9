/*
 * Connects the radio screen to the audio cache service. On connect it stores the service, marks it
 * bound and selects the cache file. On disconnect it clears the bound flag and asks the screen to
 * release the service.
 */
package com.mivorio.dev274283.app269762;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection
{
	final Radio32514 radio;
	
	CacheServiceConnection(Radio32514 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder value)
	{
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)value).getService();
		radio.cacheBound = true;
		radio.audioCacheService.selectItem("Radio32514_cache.dat");
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		radio.cacheBound = false;
		radio.releaseCacheService();
	}
	
}
