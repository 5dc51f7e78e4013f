package scan;

/** What a scan runs in: its capture state. */
public class ScanContext
{
	/** the capture state. */
	public Object state;
}
