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
	 * @param kindParam the transform class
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
		// to applyText.
		switch (this.kind)
		{
			case 0:
				result = Blocker.applyLine(this.blocker, (String) t);
				break;
			case 1:
				result = Blocker.applyEntry(this.blocker, (String) t);
				break;
			case 2:
				result = Blocker.applyRule(this.blocker, (String) t);
				break;
			case 3:
				result = Blocker.applyHost(this.blocker, (String) t);
				break;
			case 4:
				result = Blocker.applyPattern(this.blocker, (String) t);
				break;
			default:
				result = Blocker.applyText(this.blocker, (String) t);
		}

		return result;
	}
}
