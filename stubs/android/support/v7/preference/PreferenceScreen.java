/*
 * Stand-in for the support library's PreferenceScreen: wraps the framework screen.
 */
package android.support.v7.preference;

public class PreferenceScreen {
    final android.preference.PreferenceScreen screen;

    PreferenceScreen(final android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    /** Called on a screen that is replaced; the framework screen needs no unbinding. */
    public void l() {
    }

    /** Null for an unknown key. */
    public Preference findPreference(final CharSequence key) {
        // Each call wraps anew, so two lookups of one key give different objects.
        final android.preference.Preference preference = screen == null ? null : screen.findPreference(key);
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        return preference == null ? null : new Preference(preference);
    }
}
