/*
 * Stand-in for the support library's MenuItemCompat: the refresh
 * spinner is the item's action view, expanded and collapsed through the framework MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    /** Collapses the action view: the spinner stops and the icon is back. */
    public static boolean collapseActionView(final MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the action view: the spinner shows. */
    public static boolean expandActionView(final MenuItem item) {
        return item.expandActionView();
    }
}
