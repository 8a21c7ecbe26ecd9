/*
 * Applies playlist results broadcast by the playlist manager to the radio activity. A loaded or
 * expanded playlist replaces the activity's playlist, with repeat forced off and the current
 * shuffle order kept. It is then attached to the audio service and shown in the list. A failed
 * load starts an expansion instead, and a finished expansion or an expansion error ends the
 * refresh spinner. The activity registers this receiver in onStart and unregisters it in onStop.
 */
package com.mivorio.dev274283.app269762;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class to handle receiving broadcast intents from the PlaylistManager service. Register in onStart and unregister in
 * onStop.
 *
 */
public class Radio32514$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio32514 radio;

    public Radio32514$PlaylistManagerReceiver(Radio32514 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Whether the service is on our playlist is decided before radio.playlist is replaced,
            // so the comparison uses the old playlist; a service with no playlist counts as ours.
            boolean playingOurPlaylist = false;
            if (radio.audioService != null) {
                Playlist audioServicePlaylist = radio.audioService.getPlaylist();
                playingOurPlaylist = (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(radio.playlist));
            }
            // Repeat is reset to OFF on each load, while shuffle keeps the order already in use,
            // read before the replacement.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaybackOrder shuffleMode = radio.getPlaylistShuffleMode();
            Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST");
            if (loadedPlaylist != null) {
                radio.playlist = loadedPlaylist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaybackOrder(shuffleMode);
                radio.attachPlaylistToService(radio.playlist);
                radio.updateListAdapter(radio.getListView());
                // Only a load saves straight away; the expand request already asks the manager to
                // save after expanding.
                radio.savePlaylist();
                // playingOurPlaylist can be true only when audioService was non-null above, so the
                // dereference is covered.
                if (playingOurPlaylist) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
                radio.updatePlaybackUi();
                if (radio.audioService != null) {
                    // A paused service on our playlist restarts the blinking indicator, which
                    // updatePlaybackUi itself does not do.
                    if (radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused && radio.progressIndicator != null) radio.progressIndicator.startBlinking();
                }
            }
        } else if ("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Playlist could not be loaded, so expand it instead.
            radio.expandPlaylist();
        } else if ("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playingOurPlaylist = false;
            if (radio.audioService != null) {
                Playlist audioServicePlaylist = radio.audioService.getPlaylist();
                playingOurPlaylist = (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(radio.playlist));
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaybackOrder shuffleMode = radio.getPlaylistShuffleMode();
            Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST");
            if (loadedPlaylist != null) {
                radio.playlist = loadedPlaylist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaybackOrder(shuffleMode);
                radio.attachPlaylistToService(radio.playlist);
                radio.updateListAdapter(radio.getListView());
                if (playingOurPlaylist) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
            }
            // Runs even when the broadcast carries no playlist, so the spinner ends on any
            // expansion reply.
            radio.hideRefreshProgress();
        } else if ("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // The status extra must name a PlaylistStatus constant exactly; only
                // ERROR_EXPANDING has an effect here, ending the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                case ERROR_EXPANDING:
                    radio.hideRefreshProgress();
                    break;
                }
            }
        }
    }
}
