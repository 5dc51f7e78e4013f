package widget;

import android.graphics.Typeface;

/** Takes a loaded typeface. */
public interface TypefaceConsumer
{
	/**
	 * Accepts it.
	 * @param typeface the typeface
	 */
	void accept(Typeface typeface);
}
