/*
 * Stand-in for the support library's Toolbar: the framework Toolbar under the support name.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(final Context context) {
        super(context);
    }

    public Toolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
