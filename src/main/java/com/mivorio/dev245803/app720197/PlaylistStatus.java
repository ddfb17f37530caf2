/*
 * Names the states a section's playlist manager reports while it loads, expands and saves a
 * playlist, including each step's error and cancelled outcomes.
 */
package com.mivorio.dev245803.app720197;

/**
 * The state of a section's playlist manager. The names are stored and broadcast, so they must
 * never be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
