package com.mivorio.dev274283.app269762;

/**
 * Why a playlist moves to another item: MANUAL by the user, AUTOMATIC at a track's end.
 */
public enum AdvanceMode {
	MANUAL, AUTOMATIC
}
