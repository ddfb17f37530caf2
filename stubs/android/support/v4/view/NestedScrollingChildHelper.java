/*
 * Stand-in for the support library's NestedScrollingChildHelper: talks to the view's ViewParents
 * directly, never through the view's own nested-scrolling methods (which delegate here).
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Only the typed forms exist here; the support library also has startNestedScroll(int),
 * stopNestedScroll() and hasNestedScrollingParent() without a type.
 */
public class NestedScrollingChildHelper {
    private final View view;
    /**
     * Every type argument is ignored, so one parent serves both touch and non-touch scrolls, where
     * the support library keeps a separate parent for each type.
     */
    private ViewParent nestedScrollingParent;
    private boolean nestedScrollingEnabled;

    public NestedScrollingChildHelper(final View view) {
        this.view = view;
    }

    /**
     * Enabling again while already enabled leaves a running nested scroll alone here; the support
     * library stops it whenever scrolling was enabled.
     */
    public void setNestedScrollingEnabled(final boolean enabled) {
        if (nestedScrollingEnabled && !enabled) {
            stopNestedScroll(0);
        }
        nestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    public boolean hasNestedScrollingParent(final int type) {
        return nestedScrollingParent != null;
    }

    public boolean startNestedScroll(final int axes, final int type) {
        if (nestedScrollingParent != null) {
            return true;
        }
        if (nestedScrollingEnabled) {
            View child = view;
            ViewParent parent = view.getParent();
            while (parent != null) {
                if (parent.onStartNestedScroll(child, view, axes)) {
                    nestedScrollingParent = parent;
                    parent.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (parent instanceof View) {
                    child = (View) parent;
                }
                parent = parent.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll(final int type) {
        if (nestedScrollingParent != null) {
            nestedScrollingParent.onStopNestedScroll(view);
            nestedScrollingParent = null;
        }
    }

    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed,
            final int dyUnconsumed, final int[] offsetInWindow) {
        if (!nestedScrollingEnabled || nestedScrollingParent == null) {
            return false;
        }
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        final int[] start = windowOffset();
        nestedScrollingParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        shift(start, offsetInWindow);
        return true;
    }

    public boolean dispatchNestedPreScroll(final int dx, final int dy, int[] consumed, final int[] offsetInWindow) {
        if (!nestedScrollingEnabled || nestedScrollingParent == null) {
            return false;
        }
        if (dx == 0 && dy == 0) {
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        if (consumed == null) {
            consumed = new int[2];
        }
        consumed[0] = 0;
        consumed[1] = 0;
        final int[] start = windowOffset();
        nestedScrollingParent.onNestedPreScroll(view, dx, dy, consumed);
        shift(start, offsetInWindow);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed) {
        return nestedScrollingEnabled && nestedScrollingParent != null
                && nestedScrollingParent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
        return nestedScrollingEnabled && nestedScrollingParent != null
                && nestedScrollingParent.onNestedPreFling(view, velocityX, velocityY);
    }

    private int[] windowOffset() {
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    private void shift(final int[] start, final int[] offsetInWindow) {
        if (offsetInWindow != null) {
            final int[] end = windowOffset();
            offsetInWindow[0] = end[0] - start[0];
            offsetInWindow[1] = end[1] - start[1];
        }
    }
}
