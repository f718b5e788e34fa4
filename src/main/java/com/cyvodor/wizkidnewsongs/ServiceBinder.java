package com.cyvodor.wizkidnewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services give their clients: it holds the service.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<>(service);
	}
}
