package scanner;

/** The raw pixels of a preview frame. */
public class FrameData
{
	/** the bytes. */
	public byte[] bytes;

	/** width. */
	public int width;

	/** height. */
	public int height;
}
