package com.mivorio.dev274283.app269762;

/**
 * State of a background job such as PlaylistBuilder or PlaylistSerializer.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
