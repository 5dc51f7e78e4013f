package com.melvorix.browser;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

import com.journeyapps.barcodescanner.ScanIntentResult;

/** Passes an activity result on to {@link MainActivity}, chosen by kind. */
public final class ActivityResultHandler implements ActivityResultCallback
{
	/** kind. */
	public final int kind;

	/** activity. */
	public final MainActivity activity;

	/**
	 * Instantiates a new handler.
	 * @param activityParam the activity
	 * @param kindParam the kind
	 */
	public ActivityResultHandler(final MainActivity activityParam, final int kindParam)
	{
		this.kind = kindParam;
		this.activity = activityParam;
	}

	/* (non-Javadoc)
	 * @see androidx.activity.result.ActivityResultCallback#onActivityResult(java.lang.Object)
	 */
	@Override
	public void onActivityResult(final Object result)
	{
		// Kind picks the result type: 0 an ActivityResult, 1 ScanIntentResult, 2 and 3 a Uri,
		// and any other kind a permission map. Pairing a kind with the wrong launcher throws
		// ClassCastException when the result arrives.
		switch (this.kind)
		{
		  	case 0:
		  		MainActivity.onChooserResult(this.activity, (ActivityResult) result);
		  		break;
		  	case 1:
		  		MainActivity.onScanResult(this.activity, (ScanIntentResult) result);
		  		break;
		  	case 2:
		  		MainActivity.onCreateDocResult(this.activity, (Uri) result);
		  		break;
		  	case 3:
		  		MainActivity.onOpenDocResult(this.activity, (Uri) result);
		  		break;
		  	default:
		  		MainActivity.onPermissionsResult(this.activity, (Map<String, Boolean>) result);
		  }
	}
}
