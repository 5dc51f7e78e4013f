package com.melvorix.browser;

/** Holds a {@link Tab}, its {@link Host} and a kind. */
public final class TabHostPair
{
	/** kind. */
	public final int kind;

	/** tab. */
	public final Tab tab;

	/** host. */
	public final Host host;

	/**
	 * Instantiates a new pair.
	 * @param tabParam the tab
	 * @param hostParam the host
	 * @param kindParam the kind
	 */
	public TabHostPair(final Tab tabParam, final Host hostParam, final int kindParam)
	{
		// This class only holds the three values; nothing here reads kind.
		this.kind = kindParam;
		this.tab = tabParam;
		this.host = hostParam;
	}
}
