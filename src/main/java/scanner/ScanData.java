package scanner;

import com.google.zxing.Result;

/** A decoded barcode with the preview frame it was read from. */
public class ScanData
{
	/** the decoded barcode. */
	public Result result;

	/** the preview frame. */
	public PreviewFrame frame;
}
