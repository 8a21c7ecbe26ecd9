/*
 * Applies results from the playlist manager service to the Radio32526 screen. A loaded or expanded
 * playlist replaces the screen's playlist, gets repeat mode OFF and the screen's current playback
 * order, is reconciled with the audio service through applyPlaylist, and is shown in the list. The
 * audio service is also switched to the new playlist when it held none or held the old one. A
 * failed load starts an expansion, and both a finished expansion and an ERROR_EXPANDING status
 * hide the refresh progress.
 */
package com.mivorio.dev274283.app269762;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio32526$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * Screen that receives the results. It is fixed at construction and used on every broadcast.
     */
    final Radio32526 activity;

    public Radio32526$PlaylistManagerReceiver(Radio32526 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Becomes true only when the audio service is bound and either has no playlist or holds
        // the screen's current playlist. Then the service should switch to the replacement; a
        // service busy with a different list keeps it.
        boolean replacedServicePlaylist = false;
        String action = intent.getAction();
        if ("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This test must run before activity.playlist is replaced, because it compares the
            // service's playlist with the old one.
            if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null
                    || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                replacedServicePlaylist = true;
            }
            // Repeat mode is reset to OFF on each load, while playback order carries over from the
            // old playlist, else the service, else SEQUENTIAL.
            RepeatMode repeatMode = Radio32526.getDefaultRepeatMode();
            PlaybackOrder playbackOrder = this.activity.getPlaybackOrder();
            Playlist loadedPlaylist = intent.getParcelableExtra(
                    "com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST");
            // A broadcast without a playlist extra changes nothing on the load path.
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaybackOrder(playbackOrder);
                // applyPlaylist runs before the list is rebuilt so the new playlist's current
                // index already matches the service's track when the rows are drawn.
                Radio32526.applyPlaylist(this.activity, this.activity.playlist);
                Radio32526.refreshListAdapter(this.activity, this.activity.getListView());
                // Only the load path saves here; expandPlaylist asks the manager to save on its
                // own through SAVE_AFTER_EXPANDING.
                this.activity.savePlaylist();
                // audioService is known to be non-null here because the flag could only be set
                // with a bound service. refreshPlaylist follows setPlaylist, as in the screen's
                // other hand-overs.
                if (replacedServicePlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
                this.activity.updateNowPlayingUi();
                // updateNowPlayingUi does not start the paused blink, so it is restarted here when
                // the service is paused on this playlist.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist()
                        && this.activity.audioService.getState() == PlaybackState.Paused) {
                    Radio32526.startPausedBlink(this.activity);
                }
            }
        }
        else if ("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No usable saved playlist: build it anew through expansion, which also shows the
            // refresh progress.
            this.activity.expandPlaylist();
        }
        else if ("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Same test as for a load, made before the screen's playlist is replaced.
            if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null
                    || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                replacedServicePlaylist = true;
            }
            RepeatMode repeatMode = Radio32526.getDefaultRepeatMode();
            PlaybackOrder playbackOrder = this.activity.getPlaybackOrder();
            Playlist expandedPlaylist = intent.getParcelableExtra(
                    "com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST");
            if (expandedPlaylist != null) {
                this.activity.playlist = expandedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaybackOrder(playbackOrder);
                Radio32526.applyPlaylist(this.activity, this.activity.playlist);
                Radio32526.refreshListAdapter(this.activity, this.activity.getListView());
                if (replacedServicePlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
            }
            // Progress is hidden whether or not the broadcast carried a playlist.
            this.activity.hideRefreshProgress();
        }
        else if ("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing STATUS extra is ignored. valueOf throws IllegalArgumentException for a
            // name that is not a PlaylistStatus.
            String statusName = intent.getStringExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    // Only an expansion failure needs UI work, because only expansion shows the
                    // refresh progress.
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
