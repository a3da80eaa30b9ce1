/*
 * Carries a service back to a client bound in the same process.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A bound client casts the IBinder to this type
 * and takes the service from serviceRef.
 */
public class ServiceBinder extends Binder {
	/**
	 * Weak, so get() returns null once the service has been collected; clients must check it
	 * before use.
	 */
	public final WeakReference<Service> serviceRef;

	public ServiceBinder(Service service) {
		serviceRef = new WeakReference<Service>(service);
	}
}
