package com.melvorix.browser;

import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function0;

/** Method reference {@code host::method} with "invoke" style access. */
public final class HostSupplier implements Function0<Object>
{
	/** kind. */
	public final int kind;

	/** host. */
	public final Object host;

	/**
	 * Instantiates a new supplier.
	 * @param kindParam the kind
	 * @param hostParam the host
	 */
	public HostSupplier(final int kindParam, final Object hostParam)
	{
		this.kind = kindParam;
		this.host = hostParam;
	}

	/* (non-Javadoc)
	 * @see kotlin.jvm.functions.Function0#invoke()
	 */
	@Override
	public Object invoke()
	{
		final Object result;

		// Kinds 0 to 2 need host to be a Host, and any other kind needs a FragmentActivity.
		switch (this.kind)
		{
		  	case 0:
		  		result = Host.createBlocker((Host) this.host);
		  		break;
		  	case 1:
		  		result = Host.readInjectSource((Host) this.host);
		  		break;
		  	case 2:
		  		result = Host.loadCosmeticJson((Host) this.host);
		  		break;
		  	default:
		  		((FragmentActivity) this.host).reportFullyDrawn();
		  		// Reporting the activity fully drawn yields no value, so invoke returns null.
		  		result = null;
		  }

		return result;
	}
}
