/*
 * Turns playback broadcasts from the audio service into updates of the radio activity's controls:
 * play and pause visibility, the blinking progress indicator, the seek bar, the elapsed time and
 * the title text. It reads and writes only the activity's package-visible fields and calls its
 * helper methods. It must therefore be constructed with that activity, which registers it in
 * onStart and unregisters it in onStop. Broadcasts that arrive while the service is playing some
 * other playlist are ignored.
 */
package com.mivorio.dev274283.app269762;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Class to receive broadcasts from AudioService. Register in onStart, and unregister in onStop.
 * 
 */
public class Radio32514$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views, service reference and helpers the handled actions update; fixed at
     * construction.
     */
    final Radio32514 radio;

    public Radio32514$AudioServiceReceiver(Radio32514 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (radio.isPlayingPlaylist()) {
            // Only react while the service is playing this activity's playlist.
            if ("com.mivorio.dev274283.app269762.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.STATE");
                // valueOf needs the extra to hold the exact name of a PlaybackState constant, case
                // included.
                PlaybackState state = PlaybackState.valueOf(stateName);
                boolean showPlayback = false;
                switch (state) {
                case Preparing:
                    // On Preparing, the title comes from the service rather than from the intent,
                    // and the seek bar and clock are reset to the start of the new track.
                    if (radio.audioService != null) radio.setTrackTitle(radio.audioService.getNowPlayingText());
                    showPlayback = true;
                    radio.updatePlayPauseButtons(showPlayback);
                    // The indicator is touched only when the time view also exists, so a missing
                    // time view leaves the indicator as it was.
                    if (radio.progressIndicator != null && radio.timeCurrentView != null) {
                        radio.progressIndicator.stopBlinking();
                        radio.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (radio.seekBar != null) radio.seekBar.setProgress(0);
                    radio.setTimeText("0:00");
                    break;

                case Playing:
                    // Playing hands the title, the clock and the periodic progress post to
                    // updatePlaybackUi, which also sets the buttons; the explicit call here then
                    // sets them again with true.
                    radio.updatePlaybackUi();
                    showPlayback = true;
                    radio.updatePlayPauseButtons(showPlayback);
                    if (radio.progressIndicator != null && radio.timeCurrentView != null) {
                        radio.progressIndicator.stopBlinking();
                        radio.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    showPlayback = false;
                    radio.updatePlayPauseButtons(showPlayback);
                    if (radio.progressIndicator != null) {
                        // Paused only starts the indicator blinking and leaves the time view as it
                        // is.
                        radio.progressIndicator.startBlinking();
                    }
                    break;

                case Stopped:
                    // onStop drops the seek bar reference, so Stopped looks it up again before
                    // resetting it to 0.
                    if (radio.seekBar == null) radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
                    if (radio.seekBar != null) radio.seekBar.setProgress(0);
                    radio.setTimeText("0:00");
                    showPlayback = false;
                    radio.updatePlayPauseButtons(showPlayback);
                    if (radio.progressIndicator != null && radio.timeCurrentView != null) {
                        radio.progressIndicator.stopBlinking();
                        radio.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared on stop unless it already shows the no-track text or is
                    // null; in those cases it stays as it is.
                    if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                        radio.setTrackTitle("");
                    }
                    break;
                }
                // Each state change redraws the list, so the rows are rebuilt against the new
                // playback state.
                BaseAdapter audioListAdapter = (BaseAdapter) radio.getListAdapter();
                if (audioListAdapter != null) audioListAdapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev274283.app269762.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when it exists and always refresh the clock;
                // a missing extra counts as position 0.
                if (radio.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev274283.app269762.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(seekPosition);
                    radio.setTimeText(FormatUtil.getDurationText(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev274283.app269762.extra.SEEK_POSITION", 0);
                    radio.setTimeText(FormatUtil.getDurationText(seekPosition));
                }
            } else if ("com.mivorio.dev274283.app269762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string. Non-empty text becomes an empty
                // string when the service is stopped and the title doesn't already show the
                // no-track text, so a stopped player keeps a blank or no-track title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = radio.getString(R.string.no_track);
                } else {
                    if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped) {
                        if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                radio.setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev274283.app269762.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev274283.app269762.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title unchanged.
                if (error != null) {
                    radio.setTrackTitle(error);
                }
            }
        }
    }
}
