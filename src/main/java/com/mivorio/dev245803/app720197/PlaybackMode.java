/*
 * Enum constants only; their names must stay equal to the stored preference values.
 */
package com.mivorio.dev245803.app720197;

/**
 * How an episode that is not on the device plays: streamed, or downloaded first and then played.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackMode {
    STREAM, DOWNLOAD
}
