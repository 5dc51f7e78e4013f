package com.melvorix.browser;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.widget.EditText;

/** Method reference {@code host::method} with a stored result / callback. */
public final class PromptClickListener implements DialogInterface.OnClickListener
{
	/** kind. */
	public final int kind;

	/** target. */
	public final Object target;

	/** result. */
	public final Object result;

	/**
	 * Instantiates a new listener.
	 * @param targetParam the target (JsPromptResult or Callback)
	 * @param kindParam the kind
	 * @param resultParam the result (EditText or String)
	 */
	public PromptClickListener(final Object targetParam, final int kindParam, final Object resultParam)
	{
		this.kind = kindParam;
		this.target = targetParam;
		this.result = resultParam;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// Kind 0 expects a JsPromptResult target and an EditText. Any other kind expects a
		// geolocation callback and an origin String. A mismatched pair throws ClassCastException
		// only when a button is clicked.
		switch (this.kind)
		{
		  	case 0:
		  		Host.confirmJsPromptInput((JsPromptResult) this.target, (EditText) this.result, dialog, which);
		  		break;
		  	default:
		  		BrowserChromeClient.onGeolocationClick((GeolocationPermissions.Callback) this.target, (String) this.result, dialog, which);
		  }
	}
}
