package com.melvorix.browser;

import android.net.Uri;

import kotlin.jvm.functions.Function1;

/** Method reference {@code host::method} with a stored {@link Host} and reply arguments. */
public final class UriMapper implements Function1<Object, Object>
{
	/** kind. */
	public final int kind;

	/** host. */
	public final Host host;

	/** reply. */
	public final Function1 reply;

	/** id. */
	public final int id;

	/**
	 * Instantiates a new mapper.
	 * @param hostParam the host
	 * @param replyParam the reply
	 * @param idParam the id of the message replied to
	 * @param kindParam the kind
	 */
	public UriMapper(final Host hostParam, final Function1 replyParam, final int idParam, final int kindParam)
	{
		this.kind = kindParam;
		this.host = hostParam;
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

		// Kind 0 treats the input as a Uri and reads a file result. Any other kind treats it as a
		// String and stores it as a vault key. Both pass the stored reply and id along.
		switch (this.kind)
		{
		  	case 0:
		  		result = Host.readFileResult(this.host, this.reply, this.id, (Uri) t);
		  		break;
		  	default:
		  		result = Host.storeVaultKey(this.host, this.reply, this.id, (String) t);
		  }

		return result;
	}
}
