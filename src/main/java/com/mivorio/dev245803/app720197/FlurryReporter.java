/*
 * Static helpers around a. The event methods and endSession act only when a.a() returns true, and
 * each event map carries the package name.
 */
package com.mivorio.dev245803.app720197;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class FlurryReporter {
    public static void logPageView(final String activityType) {
        if (a.a()) {
            final Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev245803.app720197");
            // A null or empty activity type is left out, so the event then carries only the
            // package name.
            if (activityType != null && !activityType.equals("")) {
                params.put("activity_type", activityType);
            }

            a.a("page_view", params);
        }
    }

    public static boolean isEnabled() {
        return a.a();
    }

    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void logBannerAd() {
        if (a.a()) {
            final Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev245803.app720197");
            a.a("banner_ad", params);
        }
    }
}
