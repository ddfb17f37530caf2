/*
 * Holds an activity and an intent and starts the intent each time run() is called, so the start
 * can be passed around as a Runnable and run later.
 */
package com.mivorio.dev245803.app720197;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can wait for an interstitial.
 */
public final class IntentLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(final Activity activity, final Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
