/*
 * Plays soundboard sounds on the ring stream through the AudioService machinery. Start commands
 * carrying the soundboard action strings are mapped to restart, pause, skip, stop, rewind or a
 * source change, and a prepared player is started and shown as playing. The queue, stop, pause,
 * seek and source callbacks are left empty.
 */
package com.mivorio.dev274283.app269762;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    // takes audio focus for the music stream unless already focused
    @Override
    final void requestAudioFocus() {
        // focusState changes only when the helper exists and grants focus, so a denied request is
        // tried again on the next call.
        if (focusState != FocusState.Focused
                && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
        	focusState = FocusState.Focused;
        }
	}

    @Override final void restartPlayback(final Intent intent) {
        // When a sound is already playing and the player can seek, it is rewound to zero first so
        // the replay starts from the beginning; the base class then restarts playback.
        if (playbackState == PlaybackState.Playing 
        		&& player != null
                && player.supports(MediaCommand.SEEK_TO)) {
        	player.seekTo(0);
        }

        super.restartPlayback(intent);
    }

    @Override protected final void onQueueEmpty() {}

    @Override protected final void onPlaybackStopped() {}

    @Override protected final void onPlaybackPaused() {}

    @Override protected final void onSeekDone() {}

    @Override protected final void onSourceChanged(final String url) {}

	@Override protected final void onSourceChangedAt(String url, long index) {}

    @Override final int getPlayerType() { return 1; }

    @Override final int getAudioStreamType() { return AudioManager.STREAM_RING; }

    @Override public final String getPlayAction() {
        return "com.mivorio.dev274283.app269762.soundboard.action.PLAY";
    }

    @Override public final String getPauseAction() {
        return "com.mivorio.dev274283.app269762.soundboard.action.PAUSE";
    }

    @Override public final String getStopAction() {
        return "com.mivorio.dev274283.app269762.soundboard.action.STOP";
    }

    @Override public final String getSkipAction() {
        return "com.mivorio.dev274283.app269762.soundboard.action.SKIP";
    }

    @Override public final String getRewindAction() {
        return "com.mivorio.dev274283.app269762.soundboard.action.REWIND";
    }

    @Override public IBinder onBind(final Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * Runs once the player has prepared the source. State and status text are updated before
     * startPlayer, so they already read playing when audio begins.
     */
    @Override public void onPrepared(final MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        updateStatusText(getCurrentTitle() + " (playing)");
        startPlayer();
    }

    /**
     * Actions not listed here are ignored. START_NOT_STICKY tells the system not to recreate the
     * service after killing it unless intents are still pending.
     */
    @Override public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev274283.app269762.soundboard.action.PLAY")) {
            restartPlayback(intent);
        } else if (action.equals("com.mivorio.dev274283.app269762.soundboard.action.PAUSE")) {
            pause(true);
        } else if (action.equals("com.mivorio.dev274283.app269762.soundboard.action.SKIP")) {
            skip();
        } else if (action.equals("com.mivorio.dev274283.app269762.soundboard.action.STOP")) {
            stop();
        } else if (action.equals("com.mivorio.dev274283.app269762.soundboard.action.REWIND")) {
            rewind();
        } else if (action.equals("com.mivorio.dev274283.app269762.soundboard.action.URL")) {
            setSource(intent);
        }

        return START_NOT_STICKY;
    }


}
