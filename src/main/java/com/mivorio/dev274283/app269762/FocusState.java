package com.mivorio.dev274283.app269762;

/**
 * Audio focus held by the audio service.
 */
public enum FocusState {
	NoFocus, Focused
}
