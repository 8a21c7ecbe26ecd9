/*
 * Built once when the class initializes. Each array has one slot per enum constant and is indexed
 * by ordinal, so playbackStateMap[PlaybackState.Paused.ordinal()] yields 4.
 */
package com.mivorio.dev274283.app269762;

/**
 * Ordinal lookup tables for switching on enums.
 */
final class EnumSwitchMaps {

	/**
	 * Slots for constants not assigned below keep the default 0, which matches no numbered case.
	 */
	static final int[] errorTypeMap = new int[ErrorType.values().length];
	static final int[] playbackStateMap;
	static final int[] repeatModeMap;

	static {
		// Each store sits in its own try, so a constant missing from the enum at run time leaves
		// only its slot at 0 instead of aborting class initialization.
		try {
			errorTypeMap[ErrorType.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			errorTypeMap[ErrorType.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			errorTypeMap[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}

		playbackStateMap = new int[PlaybackState.values().length];
		try {
			playbackStateMap[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			playbackStateMap[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			playbackStateMap[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			playbackStateMap[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}

		repeatModeMap = new int[RepeatMode.values().length];
		try {
			repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}

}
