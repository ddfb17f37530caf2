/*
 * Requests music-stream audio focus and turns system focus changes into AudioFocusCallback calls,
 * with this object registered as the listener.
 */
package com.mivorio.dev245803.app720197;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioFocusCallback callback;
    AudioManager audioManager;

    public AudioFocusHelper(final Context ctx, final AudioFocusCallback listener) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        callback = listener;
    }

    /**
     * The duration is passed to AudioManager as the focus gain type. Returns true only when focus
     * is granted at once, and false when the request fails or is delayed.
     */
    public final boolean requestFocus(final int duration) {
        return (audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC,
                duration)) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public final void onAudioFocusChange(final int focusChange) {
        if (callback != null) {
            // Transient and permanent loss both give onFocusLost(false), and only can-duck loss
            // passes true. Gain variants other than AUDIOFOCUS_GAIN fall to default and are
            // ignored.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    callback.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    callback.onFocusLost(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    callback.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    callback.onFocusGained();
                    break;
                default:
                    break;
            }
        }
    }
}
