/*
 * Static helpers for finding a theme colour. getAttributeResourceId gives a style id,
 * resolveThemeValue reads textColorPrimary from that style, and resolveColor substitutes
 * DEFAULT_TINT when the result is 0.
 */
package com.mivorio.dev245803.app720197;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * The toolbar theme's text colour, in three steps: the style a theme attribute points to, that
 * style's primary text colour, and the default tint when there is none.
 */
public final class ThemeUtils {
    private static final int DEFAULT_TINT = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to, or 0. */
    public static int getAttributeResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Passing resolveRefs as true follows attribute references to the final value. A return of
        // 0 means the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of the style, or 0. */
    public static int resolveThemeValue(final Context context, final int styleResId) {
        final TypedArray a = context.obtainStyledAttributes(styleResId, new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0);
        } finally {
            // Recycling in finally releases the TypedArray even if getColor throws.
            a.recycle();
        }
    }

    public static int resolveColor(final int color) {
        // 0 counts as no colour, so resolveColor(0) returns DEFAULT_TINT and any other value comes
        // back unchanged.
        return color != 0 ? color : DEFAULT_TINT;
    }
}
