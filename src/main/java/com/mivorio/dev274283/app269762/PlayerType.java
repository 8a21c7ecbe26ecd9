package com.mivorio.dev274283.app269762;

/**
 * Kind of player the screens ask for.
 */
public enum PlayerType {
	STREAM
}
