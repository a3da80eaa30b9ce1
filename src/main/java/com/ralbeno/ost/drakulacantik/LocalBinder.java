/*
 * A typed binder that only passes the service on to ServiceBinder; T limits it to Service
 * subclasses.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.Service;

/**
 * Binder handed out by a local service; clients read the service from serviceRef.
 */
public class LocalBinder<T extends Service> extends ServiceBinder {
	public LocalBinder(T service) {
		super(service);
	}
}
