/*
 * Lets a WebView take part in nested scrolling with an enclosing scrolling parent. Each
 * nested-scrolling call is forwarded to a NestedScrollingChildHelper for touch-type scrolls.
 * onTouchEvent drives that protocol: a down starts a vertical nested scroll, and each move first
 * offers its distance to the parent. The WebView then scrolls and passes any distance beyond the
 * top back to the parent, while up, cancel or pointer changes stop the nested scroll. Window
 * shifts reported by the parent are summed so the events the WebView receives stay in its own
 * coordinates.
 */
package com.mivorio.dev245803.app720197;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Finger Y from the previous event, corrected by the parent's window shift, so each move
     * yields only the new finger distance.
     */
    private int lastTouchY;
    /**
     * Reused output arrays filled by the helper: the view's shift in the window as X then Y, and
     * the pixels the parent consumed.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total window shift the parent has applied during the current gesture; it is reset to zero on
     * each down.
     */
    private int scrollOffsetY;
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initHelper();
    }

    private void initHelper() {
        this.childHelper = new NestedScrollingChildHelper(this);
        this.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int deltaY;

        boolean result = false;
        // This copy is shifted by however far the parent has moved the view, and it is handed to
        // the WebView instead of the original.
        MotionEvent trackedEvent = MotionEvent.obtain(motionEvent);
        int action = motionEvent.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            this.scrollOffsetY = 0;
        }
        int y = (int)motionEvent.getY();
        // Applies the shift from earlier moves in this gesture before any shift from this event is
        // added.
        trackedEvent.offsetLocation(0.0f, this.scrollOffsetY);
        switch (action) {
            // Any other action is neither tracked nor passed to the WebView, so onTouchEvent
            // returns false for it.
            default: {
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                this.stopNestedScroll();
                result = super.onTouchEvent(trackedEvent);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Positive when the finger moves up, meaning the content should scroll down.
                deltaY = this.lastTouchY - y;
                if (this.dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
                    deltaY -= this.scrollConsumed[1];
                    trackedEvent.offsetLocation(0.0f, this.scrollOffset[1]);
                    this.scrollOffsetY += this.scrollOffset[1];
                }

                int i = this.getScrollY();
                // Subtracting the parent's shift keeps the next delta from counting the view's own
                // movement as finger movement.
                this.lastTouchY = y - this.scrollOffset[1];
                // k is the target scroll position clamped at the top and j the part that cannot be
                // scrolled; scrollY 10 with delta -30 gives k 0 and j -20, which goes to the
                // parent as unconsumed.
                int k = Math.max(0, i + deltaY);
                int j = deltaY - (k - i);

                // A second parent shift is applied to lastTouchY, the event and the running total,
                // just like the pre-scroll shift.
                if (this.dispatchNestedScroll(0, k - j, 0, j, this.scrollOffset)) {
                    this.lastTouchY -= this.scrollOffset[1];
                    trackedEvent.offsetLocation(0.0f, this.scrollOffset[1]);
                    this.scrollOffsetY += this.scrollOffset[1];
                }
                result = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                this.lastTouchY = y;
                this.startNestedScroll(SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(trackedEvent);
            }
        }
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll(0);
    }
}
