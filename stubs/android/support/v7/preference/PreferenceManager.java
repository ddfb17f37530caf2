/*
 * Stand-in for the support library's PreferenceManager: inflates the app's one preferences XML through the framework fragment.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

public class PreferenceManager {
    /** The current screen. */
    public PreferenceScreen c;
    private final PreferenceFragment host;

    PreferenceManager(final PreferenceFragment host) {
        this.host = host;
    }

    /** Inflates the app's preferences XML, merged into the host's screen. */
    public PreferenceScreen a(final Context context, final PreferenceScreen root) {
        // Ignores both arguments: the fixed XML always goes into the host's own screen, never
        // under root.
        host.addPreferencesFromResource(com.mivorio.dev245803.app720197.R.xml.podcast_preferences);
        return new PreferenceScreen(host.getPreferenceScreen());
    }

    public static SharedPreferences getDefaultSharedPreferences(final Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
