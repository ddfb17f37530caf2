/*
 * Stand-in for the support library's ViewCompat (kept under its obfuscated name r, as called).
 */
package android.support.v4.view;

import android.view.View;

public class r {
    /** postInvalidateOnAnimation. */
    public static void c(final View view) {
        view.postInvalidateOnAnimation();
    }
}
