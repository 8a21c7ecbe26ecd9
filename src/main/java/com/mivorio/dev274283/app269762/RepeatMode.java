package com.mivorio.dev274283.app269762;

/**
 * What follows the end of a track.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
