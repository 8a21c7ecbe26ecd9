package com.mivorio.dev274283.app269762;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for AudioService and tells it when focus comes back or is
 * lost.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * True when the focus for the given stream is granted.
	 */
	boolean requestFocus(int stream) {
		return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonFocus() {
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			service.onFocusGained();
		} else {
			service.onFocusLost();
		}
	}
}
