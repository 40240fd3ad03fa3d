/*
 * A bound client reaches the service through serviceReference.get(), which gives null once the
 * service has been collected.
 */
package com.mivorio.dev137436.app252888;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
