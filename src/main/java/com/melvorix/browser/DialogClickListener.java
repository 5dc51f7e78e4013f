package com.melvorix.browser;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;

import scanner.CaptureState;

/** Method reference {@code host::method} with a stored target. */
public final class DialogClickListener implements DialogInterface.OnClickListener
{
	/** kind. */
	public final int kind;

	/** target. */
	public final Object target;

	/**
	 * Instantiates a new listener.
	 * @param kindParam the kind
	 * @param targetParam the target
	 */
	public DialogClickListener(final int kindParam, final Object targetParam)
	{
		this.kind = kindParam;
		this.target = targetParam;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// Kind 0 expects a JsPromptResult, kind 1 a PermissionRequest and any other kind a
		// CaptureState. The casts happen on click, so a wrong target fails then, not at
		// construction.
		switch (this.kind)
		{
		  	case 0:
		  		Host.cancelJsPromptButton((JsPromptResult) this.target, dialog, which);
		  		break;
		  	case 1:
		  		BrowserChromeClient.onPermissionRequestClick((PermissionRequest) this.target, dialog, which);
		  		break;
		  	// Any other kind finishes the capture activity directly.
		  	default:
		  		((CaptureState) this.target).activity.finish();
		  }
	}
}
