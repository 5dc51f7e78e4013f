package com.melvorix.browser;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

/** Lambda implementation of {@link android.content.DialogInterface.OnCancelListener}. */
public final class GeolocationCancelListener implements DialogInterface.OnCancelListener
{
	/** callback. */
	public final GeolocationPermissions.Callback callback;

	/** origin. */
	public final String origin;

	/**
	 * Instantiates a new listener.
	 * @param originParam the origin
	 * @param callbackParam the callback
	 */
	public GeolocationCancelListener(final String originParam, final GeolocationPermissions.Callback callbackParam)
	{
		this.callback = callbackParam;

		this.origin = originParam;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(final DialogInterface dialog)
	{
		// The callback and origin captured at construction are handed on with the cancelled
		// dialog. There is no kind here, so this is the only action.
		BrowserChromeClient.onGeolocationCancel(this.callback, this.origin, dialog);
	}
}
