package com.melvorix.browser;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;

import scanner.CaptureState;

/** Method reference {@code host::method} with a stored target. */
public final class DialogCancelListener implements DialogInterface.OnCancelListener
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
	public DialogCancelListener(final int kindParam, final Object targetParam)
	{
		this.kind = kindParam;
		this.target = targetParam;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(final DialogInterface dialog)
	{
		// Uses the same kinds as the click listener: 0 for a JS prompt, 1 for a permission
		// request, and any other kind finishes the capture activity when the dialog is cancelled.
		switch (this.kind)
		{
		  	case 0:
		  		Host.cancelJsPromptDialog((JsPromptResult) this.target, dialog);
		  		break;
		  	case 1:
		  		BrowserChromeClient.onPermissionRequestCancel((PermissionRequest) this.target, dialog);
		  		break;
		  	default:
		  		((CaptureState) this.target).activity.finish();
		  }
	}
}
