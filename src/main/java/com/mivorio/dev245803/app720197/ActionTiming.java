/*
 * Plain int constants, 0 to 3, name the moments at which an interstitial can run its action, so
 * callers compare them with ==.
 */
package com.mivorio.dev245803.app720197;

/**
 * When an interstitial runs the action it precedes: before the ad is shown, right after it is
 * shown, when it is dismissed, or when it fails to load.
 */
final class ActionTiming {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_DISMISSED = 2;
    static final int ON_LOAD_FAILED = 3;

    private ActionTiming() {
    }
}
