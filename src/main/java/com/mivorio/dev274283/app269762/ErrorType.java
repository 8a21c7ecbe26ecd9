package com.mivorio.dev274283.app269762;

/**
 * Kinds of playlist manager errors.
 */
public enum ErrorType {
	ERROR_SAVING, ERROR_LOADING, ERROR_EXPANDING
}
