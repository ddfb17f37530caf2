/*
 * Gives screens one entry point for banners and for actions that an interstitial would precede.
 * Banners are only hidden, and runAfterAd hands each action to one shared InterstitialHelperBase
 * instance.
 */
package com.mivorio.dev245803.app720197;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ads of the app. No ad network is here: no banner or interstitial is shown, and every action an
 * interstitial would precede runs at once, through the interstitial stand-in.
 */
public final class AdLoader {
    /**
     * Created once per process and shared by every screen that calls runAfterAd.
     */
    private static final InterstitialHelperBase INTERSTITIAL = new InterstitialAd();

    private AdLoader() {
    }

    /** Loads no banner; the container is hidden. */
    public static void loadBanner(final Activity activity, final LinearLayout container) {
        // A null container is allowed and left alone.
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Runs action once, at once, as an interstitial does when it has no ad. */
    public static void runAfterAd(final Activity activity, final Runnable action) {
        INTERSTITIAL.show(activity, action);
    }

    public static void onActivityRestart() {
    }

    public static void c(final Activity activity) {
    }

    static void onInterstitialDone() {
    }
}
