/*
 * Stand-in for the support library's Preference: wraps a framework preference.
 */
package android.support.v7.preference;

public class Preference {
    final android.preference.Preference preference;

    Preference(final android.preference.Preference preference) {
        this.preference = preference;
    }

    public void setSummary(final CharSequence summary) {
        preference.setSummary(summary);
    }
}
