/*
 * Stand-in for the ad network's interstitial: it never loads an ad, so show() runs the action at
 * once and reports the interstitial done.
 */
package com.mivorio.dev245803.app720197;

import android.app.Activity;

final class InterstitialAd extends InterstitialHelperBase {
    @Override
    protected boolean isReadyFor(final Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean tryShow(final Activity activity) {
        return false;
    }

    @Override
    protected void load() {
    }

    @Override
    protected int getState() {
        return ActionTiming.ON_LOAD_FAILED;
    }
}
