/*
 * Holds the capture activity and whether results carry the preview image path; close ends the
 * capture by finishing that activity.
 */
package scanner;

import com.journeyapps.barcodescanner.CaptureActivity;

/** A capture screen's state, as far as a returned scan reads it. */
public class CaptureState
{
	/** the capture activity. */
	public CaptureActivity activity;

	/** whether the scan result carries the preview image's path. */
	public boolean returnImagePath;

	/** Ends the capture. */
	public void close()
	{
		this.activity.finish();
	}
}
