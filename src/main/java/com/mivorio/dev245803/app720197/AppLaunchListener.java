/*
 * Implements a() by passing the package name as a single key and value, then as a one-entry map
 * under app_launch.
 */
package com.mivorio.dev245803.app720197;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements com.flurry.android.b {
    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev245803.app720197");
        final Map<String, String> params = new HashMap<>();
        params.put("package_name", "com.mivorio.dev245803.app720197");
        a.a("app_launch", params);
    }
}
