/*
 * Exposes the generated ScrimInsetsFrameLayout styleable array through a nested holder; neither
 * class can be instantiated.
 */
package com.mivorio.dev245803.app720197;

/**
 * The styleable attribute sets the custom views read.
 */
final class Styleables {
    private Styleables() {
    }

    static final class Attrs {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Attrs() {
        }
    }
}
