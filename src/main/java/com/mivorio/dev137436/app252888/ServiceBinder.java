package com.mivorio.dev137436.app252888;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: the service itself, held weakly so a client never
 * keeps a destroyed service alive (get() is then null).
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
