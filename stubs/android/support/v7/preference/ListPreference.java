/*
 * Stand-in for the support library's ListPreference: wraps a framework ListPreference.
 */
package android.support.v7.preference;

public class ListPreference extends Preference {
    ListPreference(final android.preference.ListPreference preference) {
        super(preference);
    }

    /** The label of the current value. */
    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
