package com.mivorio.dev274283.app269762;

/**
 * Commands a player may or may not support.
 */
public enum MediaCommand {
	SEEK_TO
}
