package com.mivorio.dev274283.app269762;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The MediaPlayer of one AudioService track. It reports to the service, plays on the service's
 * stream and keeps the CPU awake while playing; a live stream cannot seek.
 */
final class AudioPlayer {
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final boolean live;

	AudioPlayer(AudioService service, boolean live) {
		this.live = live;
		mediaPlayer.setAudioStreamType(service.getAudioStreamType());
		mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(service);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
		mediaPlayer.setOnSeekCompleteListener(service);
	}

	boolean supports(MediaCommand command) {
		return command == MediaCommand.SEEK_TO && !live;
	}

	void setDataSource(String url) throws IOException {
		mediaPlayer.setDataSource(url);
	}

	/**
	 * Plays the asset file at the given path of the asset manager.
	 */
	void setAssetSource(AssetManager assets, String path) throws IOException {
		AssetFileDescriptor fd = assets.openFd(path);
		try {
			mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally {
			fd.close();
		}
	}

	void prepareAsync() {
		mediaPlayer.prepareAsync();
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void seekTo(int ms) {
		mediaPlayer.seekTo(ms);
	}

	int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	int getDuration() {
		return mediaPlayer.getDuration();
	}

	void release() {
		mediaPlayer.release();
	}
}
