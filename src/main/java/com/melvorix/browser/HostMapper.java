package com.melvorix.browser;

import kotlin.jvm.functions.Function1;

/** Method reference {@code host::method} with a stored {@link Function1} argument. */
public final class HostMapper implements Function1<Object, Object>
{
	/** kind. */
	public final int kind;

	/** mapper. */
	public final Function1 mapper;

	/** index. */
	public final int index;

	/**
	 * Instantiates a new mapper.
	 * @param mapperParam the mapper
	 * @param indexParam the index into mapper
	 * @param kindParam the transform class
	 */
	public HostMapper(final Function1 mapperParam, final int indexParam, final int kindParam)
	{
		this.kind = kindParam;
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

		// Kind 0 resolves a String input and any other kind resolves a Boolean.
		switch (this.kind)
		{
		  	case 0:
		  		result = Host.resolveString(this.mapper, this.index, (String) t);
		  		break;
		  	default:
		  		// The input must be a non-null Boolean here, because null throws
		  		// NullPointerException on unboxing.
		  		result = Host.resolveBoolean(this.mapper, this.index, ((Boolean) t).booleanValue());
		  }

		return result;
	}
}
