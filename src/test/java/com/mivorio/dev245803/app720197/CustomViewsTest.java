/*
 * Checks two custom views in Robolectric with native graphics: ScrimInsetsFrameLayout is drawn
 * into a bitmap to see where its inset colour lands, and NestedScrollWebView is placed inside a
 * recording parent to see each nested-scroll call reach it.
 */
package com.mivorio.dev245803.app720197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    /**
     * Builds a 100 by 100 layout whose insetForeground is opaque red, applies the insets if there
     * are any, and draws it; untouched pixels stay 0, which is fully transparent.
     */
    private static Bitmap drawScrim(final Rect insets) {
        final Context context = RuntimeEnvironment.getApplication();
        final ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        if (insets != null) {
            layout.fitSystemWindows(insets);
        }
        final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimStripsAreDrawnOnlyWhereThereAreInsets() {
        final Bitmap none = drawScrim(null);
        // Without insets nothing is drawn, even near the top edge.
        assertEquals(0, none.getPixel(50, 2));

        // Top inset 10 and bottom inset 20: y = 5 lies in the top strip 0–10, y = 90 in the bottom
        // strip 80–100, y = 50 lies between them, and x = 1 has no left inset.
        final Bitmap bmp = drawScrim(new Rect(0, 10, 0, 20));
        assertEquals(Color.RED, bmp.getPixel(50, 5));
        assertEquals(Color.RED, bmp.getPixel(50, 90));
        assertEquals(0, bmp.getPixel(50, 50));
        assertEquals(0, bmp.getPixel(1, 50));
    }

    /** A parent that takes every vertical nested scroll and consumes 5 px of each pre-scroll. */
    private static final class ScrollParent extends FrameLayout {
        /**
         * Records each callback in order for the final comparison.
         */
        final List<String> calls = new ArrayList<>();

        ScrollParent(final Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(final View child, final View target, final int axes) {
            // Any other axes value is refused, so startNestedScroll would find no parent for it.
            return axes == View.SCROLL_AXIS_VERTICAL;
        }

        @Override
        public void onNestedScrollAccepted(final View child, final View target, final int axes) {
            calls.add("accepted");
        }

        @Override
        public void onNestedPreScroll(final View target, final int dx, final int dy, final int[] consumed) {
            // Takes 5 px of every vertical pre-scroll, whatever dy is.
            consumed[1] = 5;
            calls.add("pre " + dy);
        }

        @Override
        public void onNestedScroll(final View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed) {
            calls.add("scroll " + dyUnconsumed);
        }

        @Override
        public void onStopNestedScroll(final View target) {
            calls.add("stop");
        }
    }

    @Test
    public void nestedScrollingIsHandedToTheParentThroughTheHelper() {
        final Context context = RuntimeEnvironment.getApplication();
        final ScrollParent parent = new ScrollParent(context);
        final NestedScrollWebView webView = new NestedScrollWebView(context, null);
        parent.addView(webView);
        // Enabled from construction, with no parent until a scroll starts.
        assertTrue(webView.isNestedScrollingEnabled());
        assertFalse(webView.hasNestedScrollingParent());

        assertTrue(webView.startNestedScroll(View.SCROLL_AXIS_VERTICAL));
        assertTrue(webView.hasNestedScrollingParent());
        final int[] consumed = new int[2];
        assertTrue(webView.dispatchNestedPreScroll(0, 12, consumed, null));
        // The child offers 12 px and the parent keeps 5; the test then reports the remaining 12 −
        // 5 = 7 px as unconsumed.
        assertEquals(5, consumed[1]);
        assertTrue(webView.dispatchNestedScroll(0, 0, 0, 7, null));
        webView.stopNestedScroll();
        // stopNestedScroll ends the parent link and reaches onStopNestedScroll.
        assertFalse(webView.hasNestedScrollingParent());
        assertEquals(List.of("accepted", "pre 12", "scroll 7", "stop"), parent.calls);

        webView.setNestedScrollingEnabled(false);
        // Once disabled, startNestedScroll returns false even with an accepting parent.
        assertFalse(webView.startNestedScroll(View.SCROLL_AXIS_VERTICAL));
    }
}
