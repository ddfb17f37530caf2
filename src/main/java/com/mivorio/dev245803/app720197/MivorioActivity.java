/*
 * Shared base for the app's screens. onCreate calls the setContentView() hook, then looks up
 * R.id.toolbar in the new layout and, if present, makes it the action bar, with the Up arrow shown
 * when isParentReachable() says so. Up finishes the screen, and for a non-detail screen first
 * reopens the launch activity. Every start logs a page view with the screen's analytics type.
 */
package com.mivorio.dev245803.app720197;

import android.support.v7.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout through the setContentView() hook, puts the toolbar up as
 * the action bar and handles Up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can be reached from the start screen: a list named in its parent
     * array, or an episode screen, whose Up closes it. The style tag names a theme family and
     * has no per-theme parents.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True when the activity's own fully qualified class name appears in its parent array;
         * otherwise only a detail screen counts.
         */
        public boolean isParentReachable(final MivorioActivity activity, final String style) {
            for (final String name : activity.getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return activity.isDetailActivity();
        }
    }

    /**
     * Subclasses set their layout here; it runs before the toolbar lookup, so a toolbar must be in
     * that layout to become the action bar.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The default false keeps the Up arrow hidden.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Window and status-bar colours are left alone unless a screen returns true. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** There is no palette: -1 for both colours means the screen keeps its theme colours. */
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
    }

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showMenu) {
        return showMenu;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has finished, always with -1 for both colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryReporter.logPageView(getActivityTypeForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                // For any other screen, Up reopens the launcher activity; CLEAR_TOP with
                // SINGLE_TOP brings back its instance if it is already in the task and closes the
                // screens above it. The intent is null when the package has no launch intent, and
                // then only finish() runs.
                final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
            // A detail screen only finishes, returning to the screen beneath it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
