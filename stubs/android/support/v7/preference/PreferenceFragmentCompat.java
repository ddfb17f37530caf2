/*
 * Stand-in for the support library's PreferenceFragmentCompat, on the framework PreferenceFragment,
 * with the obfuscated internals that the app's fragment touches.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    /** The preference manager. */
    protected PreferenceManager a_4;
    /** The context the preferences are inflated with. */
    protected Context d_3;
    /** A screen is installed. */
    protected boolean b;
    /** The list view exists, so a screen can be bound at once. */
    protected boolean c_3;
    /** Message 1 binds the current screen. */
    protected Handler e = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1) {
            bindPreferences();
        }
        return true;
    });

    /** onCreatePreferences. */
    public abstract void a();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the plain activity, whereas the support fragment wraps it in its preferenceTheme
        // and throws when that theme is missing.
        d_3 = getActivity();
        a_4 = new PreferenceManager(this);
        a();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        c_3 = true;
        if (b) {
            bindPreferences();
        }
    }

    /** findPreference on the current screen. */
    public Preference a(final CharSequence key) {
        return a_4 == null || a_4.c == null ? null : a_4.c.findPreference(key);
    }

    private void bindPreferences() {
        if (a_4.c != null && getPreferenceScreen() != a_4.c.screen) {
            setPreferenceScreen(a_4.c.screen);
        }
    }
}
