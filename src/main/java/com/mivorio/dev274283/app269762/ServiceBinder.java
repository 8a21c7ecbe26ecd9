package com.mivorio.dev274283.app269762;

import android.app.Service;
import android.os.Binder;

/**
 * Binder that a service returns from onBind so that clients in the same process reach the service
 * object itself.
 */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
