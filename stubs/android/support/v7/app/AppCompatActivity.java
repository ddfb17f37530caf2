/*
 * Stand-in for the support library's AppCompatActivity: the called members only, handed on to the
 * framework Activity.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /** Hook for state kept across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public void setSupportActionBar(final Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        final android.app.ActionBar actionBar = getActionBar();
        // Makes a new wrapper on every call, where AppCompatActivity keeps and returns one bar.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
