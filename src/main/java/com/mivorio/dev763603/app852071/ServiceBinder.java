/*
 * Clients call serviceReference.get(). Because the reference is weak, the service can be collected
 * while a client still holds the binder, and get() then returns null.
 */
package com.mivorio.dev763603.app852071;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder an in-process service hands to its clients: it only holds the service. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
