/*
 * Stand-in for the support library's ViewCompat.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(final View view) {
        view.postInvalidateOnAnimation();
    }
}
