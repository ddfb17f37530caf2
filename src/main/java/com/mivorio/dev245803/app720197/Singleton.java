/*
 * Holder keeps the one instance, created when Holder first loads.
 */
package com.mivorio.dev245803.app720197;

public final class Singleton {
    private Singleton() {
    }

    static final class Holder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
