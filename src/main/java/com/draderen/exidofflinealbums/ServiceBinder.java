package com.draderen.exidofflinealbums;

import android.os.Binder;

/**
 * Hands a bound client of the same process the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
