package com.mivorio.dev245803.app720197;

/**
 * Callback for audio focus change events.
 */

public interface AudioFocusCallback {
    /**
     * Called when the app has lost audio focus.
     *
     * @param lowAttention Whether the audio may be lowered instead of paused. If true then you can
     *                     lower the volume, otherwise you have to stop playback.
     */
    void onFocusLost(boolean lowAttention);

    /**
     * Called when the app has gained audio focus.
     */
    void onFocusGained();
}
