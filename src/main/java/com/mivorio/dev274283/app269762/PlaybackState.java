package com.mivorio.dev274283.app269762;

/**
 * State of the audio service's player.
 */
public enum PlaybackState {
	Preparing, Stopped, Playing, Paused
}
