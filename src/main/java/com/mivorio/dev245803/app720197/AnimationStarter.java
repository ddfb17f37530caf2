/*
 * Runnable that starts a stored animation on a view, holding the view only through a weak
 * reference so a posted task does not keep it alive.
 */
package com.mivorio.dev245803.app720197;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = viewRef.get();
        final Animation animation = this.animation;
        // Does nothing if the view was collected, no animation was given, or the view is GONE.
        if ((view != null) && (animation != null) && (view.getVisibility() != View.GONE)) {
            view.startAnimation(animation);
        }
    }
}
