/*
 * Stand-in for the support library's ActionBar: wraps the framework ActionBar, keeping the
 * obfuscated names of the setters whose names were folded away.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(final android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** A display setter whose constant was folded away; nothing to hand on. */
    public void a() {
    }

    /** A display setter whose constant was folded away; nothing to hand on. */
    public void b() {
    }

    /** A display flag whose name was folded away; it must not hide the title. */
    public void c(final boolean enabled) {
    }

    public void setDisplayHomeAsUpEnabled(final boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setHomeButtonEnabled(final boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(final int titleResId) {
        actionBar.setTitle(titleResId);
    }
}
