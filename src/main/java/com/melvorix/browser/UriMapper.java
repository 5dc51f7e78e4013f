package com.melvorix.browser;

import android.net.Uri;

import kotlin.jvm.functions.Function1;

/** Method reference {@code host::method} with a stored {@link Host} and mapper arguments. */
public final class UriMapper implements Function1<Object, Object>
{
	/** kind. */
	public final int kind;

	/** host. */
	public final Host host;

	/** mapper. */
	public final Function1 mapper;

	/** index. */
	public final int index;

	/**
	 * Instantiates a new mapper.
	 * @param hostParam the host
	 * @param mapperParam the mapper
	 * @param indexParam the index into mapper
	 * @param kindParam the transform class
	 */
	public UriMapper(final Host hostParam, final Function1 mapperParam, final int indexParam, final int kindParam)
	{
		this.kind = kindParam;
		this.host = hostParam;
		this.mapper = mapperParam;
		this.index = indexParam;
	}

	/* (non-Javadoc)
	 * @see kotlin.jvm.functions.Function1#invoke(java.lang.Object)
	 */
	@Override
	public Object invoke(final Object t)
	{
		final Object result;

		// Kind 0 treats the input as a Uri and reads a file result. Any other kind treats it as a
		// String and stores it as a vault key. Both pass the stored mapper and index along.
		switch (this.kind)
		{
		  	case 0:
		  		result = Host.readFileResult(this.host, this.mapper, this.index, (Uri) t);
		  		break;
		  	default:
		  		result = Host.storeVaultKey(this.host, this.mapper, this.index, (String) t);
		  }

		return result;
	}
}
