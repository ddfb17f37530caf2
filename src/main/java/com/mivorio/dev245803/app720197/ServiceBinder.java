/*
 * Wraps a service object in a Binder so a bound client can reach that object through
 * serviceReference.get().
 */
package com.mivorio.dev245803.app720197;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients. The reference is weak, so a client that outlives the
 * service gets null and treats the connection as not bound.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        serviceReference = new WeakReference<>(service);
    }
}
