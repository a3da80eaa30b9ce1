/*
 * Names the states a playlist manager's job passes through; because name() is stored and parsed
 * back, renaming or removing a constant makes an old stored value fail valueOf.
 */
package com.ralbeno.ost.drakulacantik;

/**
 * State of a playlist manager's last job. The managers store it with name() in their shared
 * preferences (key "STATUS") and send it in the STATUS extra; readers use valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	EXPANDED,
	SAVED
}
