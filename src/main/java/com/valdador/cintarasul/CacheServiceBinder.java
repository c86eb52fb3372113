package com.valdador.cintarasul;

import android.os.Binder;

// hands the service to a bound client
public class CacheServiceBinder<T> extends Binder {
    private final T service;

    public CacheServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
