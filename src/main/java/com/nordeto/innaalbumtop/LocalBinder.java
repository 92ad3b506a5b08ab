package com.nordeto.innaalbumtop;

import android.os.Binder;

/*******************************************************************************
 * A Binder for clients in the same process: it hands out the service itself.
 *******************************************************************************/

public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }
    public T getService() {
        return service;
    }
}
