package com.melvorix.browser;

/** Method reference {@code host::method} via {@link Host}. */
public final class HostRunnable implements Runnable
{
	/** kind. */
	public final int kind;

	/** host. */
	public final Host host;

	/**
	 * Instantiates a new runnable.
	 * @param hostParam the host
	 * @param kindParam the kind
	 */
	public HostRunnable(final Host hostParam, final int kindParam)
	{
		this.kind = kindParam;
		this.host = hostParam;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		// Kind 0 clears the vault key. Any other value, not just 1, pushes state on the host.
		switch (this.kind)
		{
		  	case 0:
		  		Host.clearVaultKey(this.host);
		  		break;
		  	default:
		  		Host.pushState(this.host);
		  }
	}
}
