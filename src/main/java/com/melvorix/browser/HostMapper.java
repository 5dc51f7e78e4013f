package com.melvorix.browser;

import kotlin.jvm.functions.Function1;

/** Method reference {@code host::method} with a stored {@link Function1} argument. */
public final class HostMapper implements Function1<Object, Object>
{
	/** kind. */
	public final int kind;

	/** reply. */
	public final Function1 reply;

	/** id. */
	public final int id;

	/**
	 * Instantiates a new mapper.
	 * @param replyParam the reply
	 * @param idParam the id of the message replied to
	 * @param kindParam the kind
	 */
	public HostMapper(final Function1 replyParam, final int idParam, final int kindParam)
	{
		this.kind = kindParam;
		this.reply = replyParam;
		this.id = idParam;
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
		  		result = Host.resolveString(this.reply, this.id, (String) t);
		  		break;
		  	default:
		  		// The input must be a non-null Boolean here, because null throws
		  		// NullPointerException on unboxing.
		  		result = Host.resolveBoolean(this.reply, this.id, ((Boolean) t).booleanValue());
		  }

		return result;
	}
}
