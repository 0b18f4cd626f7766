/*
 * serviceRef is package-private, so bound clients in this package read it directly and must check
 * get() for null.
 */
package com.mivorio.dev614087.app993736;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so get() may yield null once the
 * service is gone.
 */
public class ServiceBinder<S> extends Binder {
    final WeakReference<S> serviceRef;

    ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
