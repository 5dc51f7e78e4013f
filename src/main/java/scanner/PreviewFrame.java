package scanner;

/** A camera preview frame. */
public class PreviewFrame
{
	/** the frame's pixels. */
	public FrameData data;

	/** rotation in degrees. */
	public int rotation;

	/** the {@link android.graphics.ImageFormat} of the pixels. */
	public int imageFormat;
}
