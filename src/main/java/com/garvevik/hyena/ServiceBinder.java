/*
 * Wraps the service object in a Binder, so an in-process client calls the service directly through
 * getService.
 */
package com.garvevik.hyena;

import android.os.Binder;

/**
 * The binder a bound client gets: it hands the client the service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder (T service) {
		this.service = service;
	}
	public T getService () {
		return service;
	}
}
