package com.melvorix.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** Method reference {@code host::method} with a stored {@link JsResult}. */
public final class JsResultClickListener implements DialogInterface.OnClickListener
{
	/** kind. */
	public final int kind;

	/** result. */
	public final JsResult result;

	/**
	 * Instantiates a new listener.
	 * @param resultParam the result
	 * @param kindParam the kind
	 */
	public JsResultClickListener(final JsResult resultParam, final int kindParam)
	{
		this.kind = kindParam;
		this.result = resultParam;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// Kind 0 confirms an alert, kind 1 confirms a confirm dialog, and any other kind cancels
		// it through its button. All three act on the same stored JsResult.
		switch (this.kind)
		{
		  	case 0:
		  		Host.confirmJsAlert(this.result, dialog, which);
		  		break;
		  	case 1:
		  		Host.confirmJsConfirm(this.result, dialog, which);
		  		break;
		  	default:
		  		Host.cancelJsConfirmButton(this.result, dialog, which);
		  }
	}
}
