package unnamed;

import javax.microedition.lcdui.Display;

/**
 * A color that is either a literal value or a system color index resolved through the display.
 */
public class ColorRef {
	private int color;
	private boolean systemColor;
	private Integer cachedValue;


	public ColorRef(int color, boolean isSystemColor) {
		this.color = color;
		this.systemColor = isSystemColor;
	}
	
	public Integer getCachedValue() {
		// The value is resolved once and then cached, so later changes to the display colors are
		// not picked up.
		if (cachedValue == null) {
			cachedValue = new Integer(resolveColor());
		}
		return cachedValue;
	}

	public int resolveColor() {
		if (!systemColor) {
			return color;
		}
		
		if (color == -1) {
			// -1 is returned without needing a display.
			return -1; // Do not trigger resolving of UI color.
		}

		// Resolve UI color with application's display.
		Display disp = ImageLoader.display;
		if (disp == null) {
			// Resolving a system color throws until the display is set.
			throw new IllegalStateException();
		}
		return disp.getColor(color);
	}
	
	// Only resolves after the display has been set.
	public String toString() {
		try {
			return "" + resolveColor();
		}
		catch (IllegalStateException eise) {
			// Display not available, use the default method.
		}
		return super.toString();
	}

	public ColorRef() {
	}
}
