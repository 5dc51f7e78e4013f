package com.melvorix.browser;

import kotlin.jvm.functions.Function1;

/** Method reference {@code blocker::method} via {@link Blocker}. */
public final class BlockerFunction implements Function1<Object, Object>
{
	/** kind. */
	public final int kind;

	/** blocker. */
	public final Blocker blocker;

	/**
	 * Instantiates a new mapper.
	 * @param blockerParam the blocker
	 * @param kindParam the kind
	 */
	public BlockerFunction(final Blocker blockerParam, final int kindParam)
	{
		this.kind = kindParam;
		this.blocker = blockerParam;
	}

	/* (non-Javadoc)
	 * @see kotlin.jvm.functions.Function1#invoke(java.lang.Object)
	 */
	@Override
	public Object invoke(final Object t)
	{
		final Object result;

		// Kind picks which Blocker entry point runs. Every branch casts the input to String, so
		// any other input type throws ClassCastException. A kind above 4 or below 0 falls through
		// to addHostPathRule.
		switch (this.kind)
		{
			case 0:
				result = Blocker.addHost(this.blocker, (String) t);
				break;
			case 1:
				result = Blocker.addThirdPartyHost(this.blocker, (String) t);
				break;
			case 2:
				result = Blocker.addExceptionHost(this.blocker, (String) t);
				break;
			case 3:
				result = Blocker.addSubstring(this.blocker, (String) t);
				break;
			case 4:
				result = Blocker.addThirdPartySubstring(this.blocker, (String) t);
				break;
			default:
				result = Blocker.addHostPathRule(this.blocker, (String) t);
		}

		return result;
	}
}
