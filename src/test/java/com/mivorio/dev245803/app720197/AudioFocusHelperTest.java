/*
 * Feeds AudioFocusHelper each focus-change code in turn and records which AudioFocusCallback
 * method it calls, then checks that a focus request succeeds under Robolectric.
 */
package com.mivorio.dev245803.app720197;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {
    @Test
    public void eachFocusChangeReachesTheRightCallback() {
        // Calls are recorded in order, so the list also checks the order of the callbacks.
        final List<String> calls = new ArrayList<>();
        final AudioFocusHelper helper = new AudioFocusHelper(RuntimeEnvironment.getApplication(), new AudioFocusCallback() {
            @Override
            public void onFocusLost(final boolean lowAttention) {
                calls.add("lost " + lowAttention);
            }

            @Override
            public void onFocusGained() {
                calls.add("gained");
            }
        });
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // Full and transient loss both report lowAttention false, only CAN_DUCK reports true, and
        // AUDIOFOCUS_GAIN_TRANSIENT adds no call.
        assertEquals(List.of("lost false", "lost false", "lost true", "gained"), calls);
        // requestFocus(AUDIOFOCUS_GAIN) reports true in this Robolectric setup.
        assertEquals(true, helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
    }
}
