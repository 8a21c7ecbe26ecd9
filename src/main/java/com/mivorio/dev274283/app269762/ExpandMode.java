package com.mivorio.dev274283.app269762;

/**
 * When a playlist's station lists are expanded.
 */
public enum ExpandMode {
	AUTOMATIC
}
