/*
 * Text view that always reports being focused and passes on only focus gains, so TextView
 * behaviour that runs only while focused, such as a marquee, keeps going after focus moves
 * elsewhere.
 */
package com.mivorio.dev245803.app720197;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(final Context context) {
		super(context);
	}
	
	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
 
	@Override
	public boolean isFocused() {
		return true;
	}
 
	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		// Focus losses never reach TextView, so whatever a gain started is not stopped.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
 
	@Override
	public void onWindowFocusChanged(final boolean focused) {
		// The window losing focus is likewise kept from TextView.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
