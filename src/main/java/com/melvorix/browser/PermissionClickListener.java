package com.melvorix.browser;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import java.util.ArrayList;

/** Method reference {@code host::method} with a stored result / callback. */
public final class PermissionClickListener implements DialogInterface.OnClickListener
{
	/** kind. */
	public final int kind;

	/** host. */
	public final Host host;

	/** payload. */
	public final Object payload;

	/** argument. */
	public final Object argument;

	/**
	 * Instantiates a new listener.
	 * @param hostParam the host
	 * @param payloadParam the payload (geolocation callback)
	 * @param argumentParam the argument (origin)
	 */
	public PermissionClickListener(final Host hostParam, final GeolocationPermissions.Callback payloadParam, final String argumentParam)
	{
		// This constructor always sets kind 0: payload is a geolocation callback and argument is
		// the origin.
		this.kind = 0;
		this.host = hostParam;
		this.payload = payloadParam;
		this.argument = argumentParam;
	}

	/**
	 * Instantiates a new listener.
	 * @param payloadParam the payload (list of resources)
	 * @param argumentParam the argument (request)
	 * @param hostParam the host
	 */
	public PermissionClickListener(final ArrayList<String> payloadParam, final PermissionRequest argumentParam, final Host hostParam)
	{
		// This constructor always sets kind 1: payload is the resource list and argument is the
		// permission request. These are the only constructors, so kind is always 0 or 1.
		this.kind = 1;
		this.payload = payloadParam;
		this.argument = argumentParam;
		this.host = hostParam;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// The stored objects are cast back by kind, and the constructors keep kind in step with
		// the payload and argument types.
		switch (this.kind)
		{
		  	case 0:
		  		BrowserChromeClient.onGeolocationHostClick(this.host, (GeolocationPermissions.Callback) this.payload, (String) this.argument, dialog, which);
		  		break;
		  	default:
		  		BrowserChromeClient.onPermissionResourcesClick((ArrayList<String>) this.payload, (PermissionRequest) this.argument, this.host, dialog, which);
		  }
	}
}
