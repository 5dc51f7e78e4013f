package com.melvorix.browser;

import android.webkit.GeolocationPermissions;

import kotlin.jvm.functions.Function1;

import java.io.Serializable;

import javax.crypto.Cipher;

/** Function that hands a {@link Cipher} or a geolocation decision on, together with captured state. */
public final class HostCipherFunction implements Function1<Object, Object>
{
	/** kind. */
	public final int kind;

	/** target. */
	public final Object target;

	/** data. */
	public final Serializable data;

	/**
	 * Instantiates a new mapper.
	 * @param targetParam the target (Function1 or callback)
	 * @param dataParam the data (bytes or origin)
	 * @param kindParam the kind
	 */
	public HostCipherFunction(final Object targetParam, final Serializable dataParam, final int kindParam)
	{
		this.kind = kindParam;
		this.target = targetParam;
		this.data = dataParam;
	}

	/* (non-Javadoc)
	 * @see kotlin.jvm.functions.Function1#invoke(java.lang.Object)
	 */
	@Override
	public Object invoke(final Object t)
	{
		final Object result;

		// Kind 0 expects target to be a Function1, data a byte array and the input a Cipher. Any
		// other kind expects a geolocation callback, an origin String and a Boolean input.
		switch (this.kind)
		{
			case 0:
				result = Host.applyCipher((Function1) this.target, (byte[]) this.data, (Cipher) t);
				break;
			default:
				result = BrowserChromeClient.onGeolocationResult((GeolocationPermissions.Callback) this.target, (String) this.data, (Boolean) t);
		}

		return result;
	}
}
