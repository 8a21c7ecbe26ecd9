/*
 * Updates the Radio32526 screen from audio service broadcasts. State changes redraw the title,
 * play and pause buttons, seek bar, current time and paused blinking, and then the list rows.
 * Position changes move the seek bar and time, text changes set the title, and errors show their
 * message as the title. Every broadcast is skipped unless isPlayingPlaylist reports that the
 * service holds the screen's own playlist. The receiver reaches the screen's private UI methods
 * through the package-level static helpers on Radio32526.
 */
package com.mivorio.dev274283.app269762;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio32526$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Screen whose views are updated. It is fixed at construction, so the receiver has to be
     * unregistered before the screen goes away; Radio32526.onStop does this.
     */
    final Radio32526 activity;

    public Radio32526$AudioServiceReceiver(Radio32526 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // The gate applies to every action, errors included. A service busy with another list
        // therefore never changes this screen's title, time or buttons.
        if (this.activity.isPlayingPlaylist()) {
            if ("com.mivorio.dev274283.app269762.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState, and NullPointerException when the STATE extra is missing.
                switch (PlaybackState.valueOf(stateName)) {
                    // A track is being prepared: show the service's text as the title, show the
                    // pause button, stop any blinking, and reset both the seek bar and the time to
                    // the start.
                    case Preparing:
                        if (this.activity.audioService != null) {
                            Radio32526.showTrackTitle(this.activity, this.activity.audioService.getNowPlayingText());
                        }
                        Radio32526.showPlayPauseButtons(this.activity, true);
                        Radio32526.stopPausedBlink(this.activity);
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        Radio32526.showCurrentTime(this.activity, "0:00");
                        break;

                    // resetSeekBar also looks up the seek bar if it has not been found yet, unlike
                    // the null check in the Preparing branch.
                    case Stopped:
                        Radio32526.resetSeekBar(this.activity);
                        Radio32526.showPlayPauseButtons(this.activity, false);
                        Radio32526.stopPausedBlink(this.activity);
                        // statusText is whatever setTrackTitle last showed. The no-track message
                        // survives a stop, and any other title is blanked.
                        if (this.activity.statusText != null
                                && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            Radio32526.showTrackTitle(this.activity, "");
                        }
                        break;

                    // updateNowPlayingUi also posts the one-second progress runnable while the
                    // service reports playing.
                    case Playing:
                        {
                            this.activity.updateNowPlayingUi();
                            Radio32526.showPlayPauseButtons(this.activity, true);
                            Radio32526.stopPausedBlink(this.activity);
                            break;
                        }

                    // Only the paused state starts the blink; Preparing, Stopped and Playing all
                    // stop it.
                    case Paused:
                        Radio32526.showPlayPauseButtons(this.activity, false);
                        Radio32526.startPausedBlink(this.activity);
                        break;

                    default:
                        break;
                }

                // Runs after every STATE_CHANGED broadcast, including states that fall through to
                // default, so the rows are redrawn from the current playlist.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev274283.app269762.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when absent. The time text is updated in
                // both branches, and the seek bar only once it has been found.
                if (this.activity.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev274283.app269762.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    Radio32526.showCurrentTime(this.activity, Radio32526.formatDuration(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev274283.app269762.extra.SEEK_POSITION", 0);
                    Radio32526.showCurrentTime(this.activity, Radio32526.formatDuration(position));
                }
            }
            else if ("com.mivorio.dev274283.app269762.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown unless the service is stopped while the title holds
                // something other than the no-track message; in that case the title is blanked.
                // Null or empty text shows the no-track message.
                if (text != null && text.length() != 0) {
                    // Keep a status text other than "no track" while the player is stopped.
                    if (this.activity.audioService != null
                            && this.activity.audioService.getState() == PlaybackState.Stopped
                            && this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = this.activity.getString(R.string.no_track);
                }
                Radio32526.showTrackTitle(this.activity, text);
            }
            else if ("com.mivorio.dev274283.app269762.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio32526.showTrackTitle(this.activity, errorMessage);
                }
            }
        }
    }
}
