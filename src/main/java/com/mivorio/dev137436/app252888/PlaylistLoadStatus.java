/*
 * Lists a loading, an expanding and a saving stage, each with its in-progress, done and failed
 * outcomes and, for load and expand, a cancelled one. Renaming a constant changes the name that
 * gets stored.
 */
package com.mivorio.dev137436.app252888;

/**
 * Where a playlist manager's last load, expand or save stands; the managers store its name in
 * their preferences and send it in their broadcasts.
 */
public enum PlaylistLoadStatus {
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
