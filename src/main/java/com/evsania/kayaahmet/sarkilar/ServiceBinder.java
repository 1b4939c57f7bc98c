package com.evsania.kayaahmet.sarkilar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns: it hands the bound screen a reference to the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
