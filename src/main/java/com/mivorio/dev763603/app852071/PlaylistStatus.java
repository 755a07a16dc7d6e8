/*
 * The constants fall into groups: LOADING through CANCELLED_LOADING, EXPANDING through
 * CANCELLED_EXPANDING, SAVING through ERROR_SAVING, and UNKNOWN outside any group.
 */
package com.mivorio.dev763603.app852071;

/**
 * The state of a playlist manager's last job. The name is stored in the manager's preferences and
 * sent in broadcasts, so renaming a constant makes valueOf throw on stored values.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
