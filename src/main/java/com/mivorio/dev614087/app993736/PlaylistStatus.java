/*
 * Renaming or removing a constant makes valueOf throw IllegalArgumentException for names already
 * stored.
 */
package com.mivorio.dev614087.app993736;

/**
 * Where a PlaylistManager stands. The names are stored in preferences and broadcast, and read
 * back with valueOf.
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
