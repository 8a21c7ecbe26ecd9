package com.mivorio.dev274283.app269762;

/**
 * Order in which a playlist advances.
 */
public enum PlaybackOrder {
	SEQUENTIAL, SHUFFLE
}
