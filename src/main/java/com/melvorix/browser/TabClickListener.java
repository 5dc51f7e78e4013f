package com.melvorix.browser;

import android.content.DialogInterface;

/** Method reference {@code host::method} with captured click-dismiss state. */
public final class TabClickListener implements DialogInterface.OnClickListener
{
	/** kind. */
	public final int kind;

	/** host. */
	public final Host host;

	/** text. */
	public final String text;

	/** tab. */
	public final Tab tab;

	/**
	 * Instantiates a new listener.
	 * @param hostParam the host
	 * @param textParam the payload text or resource
	 * @param tabParam the tab
	 * @param kindParam the kind
	 */
	public TabClickListener(final Host hostParam, final String textParam, final Tab tabParam, final int kindParam)
	{
		this.kind = kindParam;
		this.host = hostParam;
		this.text = textParam;
		this.tab = tabParam;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// Kind 0 runs the long-press action and any other kind runs the long-press download. Both
		// receive the stored host, text and tab, plus the dialog and the clicked button index.
		switch (this.kind)
		{
		  	case 0:
		  		Host.longPressAction(this.host, this.text, this.tab, dialog, which);
		  		break;
		  	default:
		  		Host.longPressDownload(this.host, this.text, this.tab, dialog, which);
		  }
	}
}
