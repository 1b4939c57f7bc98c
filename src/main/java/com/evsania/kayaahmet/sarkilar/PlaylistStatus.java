package com.evsania.kayaahmet.sarkilar;

/**
 * What a playlist manager is doing or last did; kept by name in its preferences and in the STATUS
 * extra of its broadcasts.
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
