/*
 * Holds one style: margins, padding, four edge values, flags, font, background, decoration and a
 * colour source, plus extra values looked up by a short tag. The tag lookups scan keys in order
 * and read values at the same index, so values must be at least as long as keys.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class TextElement
{
	public static final java.lang.Boolean	TRUE_VALUE		= java.lang.Boolean.TRUE;
	public static final java.lang.Boolean	FALSE_VALUE		= java.lang.Boolean.FALSE;

	public final String				name;
	public final Background			background;
	public final Decoration			decoration;
	public final Font					font;				// font for this style
	public final int					defaultColor;	// used when no source is set
	private final ColorRef			source;

	public int						marginLeft;
	public int						marginTop;
	public int						marginRight;
	public int						marginBottom;

	public int						paddingLeft;
	public int						paddingTop;

	public int						left;
	public int						right;
	public int						top;
	public int						bottom;

	public final int					flags;

	// parallel arrays of lookup keys and their values
	private final short[]				keys;
	private final Object[]			values;

	public TextElement(int mLeft, int mTop, int mRight, int mBottom, int pLeft, int pTop, int cLeft, int cRight, int cTop, int cBottom,
		int flags, int defaultColor, Font font, Background background, Decoration decoration, String name, short[] keys, Object[] values)
	{
		// With no colour source, getColor always returns defaultColor.
		this(mLeft, mTop, mRight, mBottom, pLeft, pTop, cLeft, cRight, cTop, cBottom, flags, defaultColor, null, font, background, decoration, name, keys, values);
	}

	public TextElement(int mLeft, int mTop, int mRight, int mBottom, int pLeft, int pTop, int cLeft, int cRight, int cTop, int cBottom,
		int flags, int defaultColor, ColorRef source, Font font, Background background, Decoration decoration, String name, short[] keys, Object[] values)
	{
		this.left			= cLeft;
		this.right			= cRight;
		this.top			= cTop;
		this.bottom			= cBottom;

		this.flags			= flags;

		this.marginLeft		= mLeft;
		this.marginRight 	= mRight;
		this.marginTop 		= mTop;
		this.marginBottom 	= mBottom;

		this.paddingLeft	= pLeft;
		this.paddingTop		= pTop;

		this.defaultColor	= defaultColor;
		this.source			= source;
		this.font			= font;
		this.background		= background;
		this.decoration		= decoration;
		this.name			= name;
		this.values			= values;
		this.keys			= keys;
	}

	/**
	 * The first matching key wins. It returns null when there is no key table, no match or a null
	 * value, and any other value becomes its toString().
	 */
	public String getString(int tag)
	{
		if (keys == null)
			return null;

		for (int i=0; i<keys.length; i++)
		{
			if (keys[i] == tag)
			{
				Object value	= values[i];
				if (value != null)
					return value.toString();

				return null;
			}
		}

		return null;
	}

	/**
	 * Returns the raw value for the first matching key, or null.
	 */
	public Object getObject(int tag)
	{
		if (keys == null)
			return null;

		for (int i=0; i<keys.length; i++)
		{
			if (keys[i] == tag)
				return values[i];
		}

		return null;
	}

	/**
	 * A ColorRef value gives its cached value. Any other value is cast to Integer, so a value of
	 * another type throws ClassCastException.
	 */
	public Integer getInteger(int tag)
	{
		if (keys == null)
			return null;

		for (int i=0; i<keys.length; i++)
		{
			if (keys[i] == tag)
			{
				Object obj = values[i];
				if (obj instanceof ColorRef)
					return ((ColorRef)obj).getCachedValue();

				return (Integer)obj;
			}
		}

		return null;
	}

	public void releaseBackground()		{ if (background != null) background.release(); }

	/**
	 * A colour source, when present, overrides defaultColor.
	 */
	public int getColor()
	{
		// resolveColor() is called on every call; the result is not stored here.
		if (source != null)
			return source.resolveColor();

		return defaultColor;
	}
}
