/*
 * Groups states by job: loading the saved file, expanding from resources and saving; UNKNOWN
 * belongs to none of them.
 */
package com.cyvodor.wizkidnewsongs;

/**
 * The state of a playlist manager's last job, stored by name in its preferences and sent as the
 * STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
