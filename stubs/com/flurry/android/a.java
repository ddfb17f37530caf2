/*
 * Stand-in for the Flurry analytics agent (kept under its obfuscated name a, as called). There is
 * no analytics SDK here: no session is ever active and nothing leaves the app.
 */
package com.flurry.android;

import java.util.Map;

public final class a {
    private static b listener;

    private a() {
    }

    /** Whether an analytics session is active: never. */
    public static boolean a() {
        return false;
    }

    /** Registers the listener told when a session starts; with no session it is never called. */
    public static void a(final b sessionListener) {
        listener = sessionListener;
    }

    /** Logs an event; nothing is sent. */
    public static void a(final String event, final Map<String, String> params) {
    }

    /** Records a key/value pair; nothing is sent. */
    public static void a(final String key, final String value) {
    }

    /** Ends the session. */
    public static void b() {
    }
}
