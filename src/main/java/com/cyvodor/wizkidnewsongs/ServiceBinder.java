/*
 * The service is held weakly, so a binder that outlives it does not keep it alive, and get() may
 * return null.
 */
package com.cyvodor.wizkidnewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients; they unwrap the service through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
