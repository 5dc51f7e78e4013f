package com.melvorix.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** Method reference {@code host::method} with a stored {@link JsResult}. */
public final class JsResultCancelListener implements DialogInterface.OnCancelListener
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
	public JsResultCancelListener(final JsResult resultParam, final int kindParam)
	{
		this.kind = kindParam;
		this.result = resultParam;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(final DialogInterface dialog)
	{
		// Kind 0 dismisses an alert and any other kind dismisses a confirm dialog. Both receive
		// the stored JsResult and the cancelled dialog.
		switch (this.kind)
		{
		  	case 0:
		  		Host.dismissJsAlert(this.result, dialog);
		  		break;
		  	default:
		  		Host.dismissJsConfirm(this.result, dialog);
		  }
	}
}
