/*
 * Connects the activity to the playback service. When the binding completes, it stores the
 * service, refreshes the now-playing display and reconciles the activity's playlist with whatever
 * the service already holds.
 */
package com.mivorio.dev274283.app269762;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
		implements ServiceConnection {

	final Radio32526 radio;

	AudioServiceConnection(Radio32526 radio) {
		this.radio = radio;
	}

	public void onServiceConnected(ComponentName componentName, IBinder binder) {
		// The cast assumes the binder comes from an in-process service that exposes ServiceBinder;
		// any other binder throws ClassCastException.
		radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
		radio.serviceBound = true;

		radio.updateNowPlayingUi();
		if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
			Radio32526.startPausedBlink(radio);
		}

		if (radio.playlist != null && radio.audioService != null) {

			Playlist playlist = radio.audioService.getPlaylist();

			// An absent or empty service playlist takes the activity's playlist. A matching
			// playlist is adopted, so both sides share the service's instance. A different
			// non-empty playlist is left alone.
			if (playlist == null || playlist.getCount() == 0) {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.preparePlaylist();

				radio.audioService.applyServiceFlag(Radio32526.usesAudioCache());
			}
			else if (radio.playlist.isSameAs(playlist)) {
				radio.playlist = playlist;
				radio.audioService.preparePlaylist();

				radio.audioService.applyServiceFlag(Radio32526.usesAudioCache());

				PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
		}
	}

	public void onServiceDisconnected(ComponentName componentName) {
		radio.serviceBound = false;
	}

}
