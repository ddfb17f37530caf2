/*
 * Linear layout that draws a scrim drawable over the inset edges reported to it, above its
 * children. fitSystemWindows keeps a copy of the insets and enables drawing. draw then fills four
 * strips: a full-width band at the top and at the bottom, and a band on each side between them.
 * The drawable is this view's callback only while the view is attached.
 */
package com.mivorio.dev245803.app720197;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable scrim;

	private Rect insets;

	private Rect scrimBounds = new Rect();

	private InsetsCallback insetsCallback;

	@SuppressWarnings({ "UnusedDeclaration" })
	public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		initScrim(context, attrs, defStyle);
	}

	public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		initScrim(context, attrs, 0);
	}

	/**
	 * Reads the drawable from the same styled attributes as the frame layout, at index 0; drawing
	 * stays off until insets arrive.
	 */
	private void initScrim(final Context context, final AttributeSet attrs, final int defaultStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Attrs.ScrimInsetsFrameLayout, defaultStyle, 0);

		if (a != null) {
			scrim = a.getDrawable(0);
			a.recycle();

			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(final Canvas canvas) {
		super.draw(canvas);

		final int width = getWidth();
		final int height = getHeight();

		// With width 720, height 1280 and insets top 50, bottom 0, left 0, right 40, the top band
		// is (0,0,720,50), the bottom band is empty, and the right strip is (680,50,720,1280).
		if (insets != null && scrim != null) {
			final int sc = canvas.save();

			// The scroll offset is added so the strips stay at the visible edges, and
			// restoreToCount removes the translation afterwards.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(final Rect insets) {
		// A copy is stored so later changes to the caller's Rect do not reach this view; returning
		// true consumes the insets, so children do not get them.
		this.insets = new Rect(insets);

		setWillNotDraw(scrim == null);

		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Registering as callback lets drawable changes invalidate this view; onDetachedFromWindow
		// clears it.
		if (scrim != null) {
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	@SuppressWarnings({ "UnusedDeclaration" })
	public void setOnInsetsCallback(final ScrimInsetsLinearLayout.InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	@SuppressWarnings({ "UnusedDeclaration" })
	public interface InsetsCallback {
	}
}
