/*
 * Base for interstitial helpers that run a caller's action at a moment the subclass chooses: show
 * stores the action, and getState decides whether it runs before tryShow, right after it, or later
 * from onDismissed or onLoadFailed. Every path that runs the action also calls
 * AdLoader.onInterstitialDone. Static fields shared by all instances hold audio state, and a
 * single static AudioServiceReceiver fills currentAudioItem. registerAudioReceiver installs that
 * receiver at most once and unregisterAudioReceiver removes it.
 */
package com.mivorio.dev245803.app720197;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static boolean audioPlaying;
    /**
     * One-shot request: while it is true, the next Paused STATE_CHANGED broadcast stores its
     * CURRENT_ITEM in currentAudioItem and clears this flag.
     */
    static boolean awaitingCurrentItem;
    static AudioItem currentAudioItem;
    static Context appContext;
    private static AudioServiceReceiver audioStateReceiver;

    static void registerAudioReceiver(final Context context) {
        // Only one receiver is ever registered; unregisterAudioReceiver must run before another
        // can be installed.
        if (audioStateReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioStateReceiver, filter);
        }
    }

    static void unregisterAudioReceiver(final Context context) {
        if (audioStateReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered with this context, and the reference is cleared either way.
            try {
                context.unregisterReceiver(audioStateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            audioStateReceiver = null;
        }
    }

    private Runnable pendingAction;
    boolean enabled = true;

    /**
     * Clears the action after running it, so each action given to show runs at most once whatever
     * callbacks follow.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean isReadyFor(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean tryShow(Activity activity);

    protected abstract void load();

    /**
     * Returns one of the {@link ActionTiming} constants.
     */
    protected abstract int getState();

    //region Event handlers
    protected void onHidden() {}

    protected final void onLoadFailed() {
        // An action waiting for dismissal also runs when loading fails, so it is not left pending.
        if (getState() == ActionTiming.ON_LOAD_FAILED || getState() == ActionTiming.ON_DISMISSED) {
            runPendingAction();
        }
        AdLoader.onInterstitialDone();
    }

    protected final void onDismissed() {
        if (getState() == ActionTiming.ON_DISMISSED) {
            runPendingAction();
        }
        AdLoader.onInterstitialDone();
    }
    //endregion

    public final boolean show(Activity activity, Runnable action) {
        // Replaces any action still pending from an earlier show without running it.
        pendingAction = action;
        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialDone();
        }
        final boolean loaded;
        // With ON_DISMISSED timing, a successful tryShow leaves the action pending until
        // onDismissed, while a false result runs it at once.
        if (!(loaded = tryShow(activity)) || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialDone();
        }
        return loaded;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateValue = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
                    // STATE must name an AudioService.PlaybackState constant, since valueOf throws
                    // on null or an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateValue)) {
                        case Paused:
                            if (awaitingCurrentItem) {
                                currentAudioItem = intent.getParcelableExtra("com.mivorio.dev245803.app720197.extra.CURRENT_ITEM");
                                awaitingCurrentItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
