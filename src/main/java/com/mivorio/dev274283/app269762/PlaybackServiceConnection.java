/*
 * Connects the radio screen to the playback service. On connect it stores the service, refreshes
 * the playback controls, and starts the progress indicator blinking when a playlist is shown and
 * playback is paused. It then matches up the playlists. If the service already holds a non-empty
 * playlist that matches the screen's, the screen takes the service's copy, and a playlist that
 * does not match is left alone. If the service holds none, the screen's playlist is handed to it.
 * On disconnect only the bound flag is cleared.
 */
package com.mivorio.dev274283.app269762;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection
{
	final Radio32514 radio;
	
	PlaybackServiceConnection(Radio32514 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder value)
	{
		radio.audioService = (AudioService)((ServiceBinder)value).getService();
		radio.serviceBound = true;
		radio.updatePlaybackUi();
		if(radio.audioService != null)
			if(radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused)
			{
				radio.progressIndicator.startBlinking();
			}
		
		if(radio.playlist != null && radio.audioService != null)
		{
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			if(servicePlaylist != null && servicePlaylist.getCount() != 0)
			{//the service already holds a non-empty playlist
				if(radio.playlist.isSameAs(servicePlaylist))
				{//use the service's playlist instead of the activity's if the two playlists match
					// Taking the service's object makes the screen and its adapter refer to the
					// same list the service plays.
					radio.playlist = servicePlaylist;
					radio.audioService.preparePlaylist();
					radio.audioService.applyServiceFlag(Radio32514.usesAudioCache());
					PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
					if(adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
			}
			else
			{//the service holds no playlist yet
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.preparePlaylist();
				radio.audioService.applyServiceFlag(Radio32514.usesAudioCache());
			}
		}
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		radio.serviceBound = false;
	}
	
}
