/*
 * Holds static UI state: the Display, the screen being shown, OK and Cancel commands, four text
 * styles built once in the static block, and a table of images keyed by resource path. load serves
 * images from that table. reload empties it and releases the styles' backgrounds. getStyle picks a
 * default style by the item's type name.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The style sheet and display holder of the screen framework: the shared styles, the display, the
 * screen currently shown and an image cache.
 */
public class ImageLoader {

	public static Display display;
	public static Display2 currentScreen;

	public static final Command okCommand = new Command("OK", Command.OK, 2);
	public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 3);

	public static TextElement labelStyle, plainStyle, focusedStyle;
	private static TextElement textFieldStyle;

	private static Hashtable images = new Hashtable();

	// Literal colours only: no Display exists while this runs.
	static {
		Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// focusedStyle has no key table of its own. plainStyle and textFieldStyle both map key 1
		// to it, so they share the same focused style object.
		focusedStyle = new TextElement(2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0x000000, plain,
				new SolidBackground(new ColorRef(0x47C8C1, false)), null, "focused", null, null);
		short[] keys = {1};
		Object[] values = {focusedStyle};
		plainStyle = new TextElement(2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0x000000, plain, null, null, "plain", keys,
				values);
		labelStyle = new TextElement(0, 0, 0, 0, 1, 1, 0, 2, 0, 0, 0, 0x000000,
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, "label", null, null);
		textFieldStyle = new TextElement(2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0x000000, plain,
				new SolidBackground(new ColorRef(0xDDDDDD, false)), null, "textfield", keys, values);
	}

	public static Image load(String url, Object owner, boolean cache) throws IOException {
		// A cached image is returned even when cache is false. An image loaded with cache false is
		// created again on every call.
		Image image = (Image) images.get(url);
		if (image == null) {
			image = Image.createImage(url);
			if (cache) {
				images.put(url, image);
			}
		}
		return image;
	}

	public static void reload() {
		// Emptying the table makes later loads read each resource again.
		images.clear();
		labelStyle.releaseBackground();
		plainStyle.releaseBackground();
		focusedStyle.releaseBackground();
		textFieldStyle.releaseBackground();
	}

	/**
	 * The style for an item without one of its own, by its type name. Never null.
	 */
	public static TextElement getStyle(BaseItem2 item) {
		if ("textfield".equals(item.getTypeName())) {
			return textFieldStyle;
		}
		return plainStyle;
	}
}
