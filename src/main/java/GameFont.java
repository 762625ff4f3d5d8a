/*
 * Draws the menus' text with system fonts chosen by id, fills and frames boxes, draws 8x8 icons
 * from one strip image, and breaks text into lines that fit a width. wrapText joins fragments,
 * splits at "<BR>" and marks "<C>" pieces centred, and each piece then goes through wrapLines,
 * which splits at newlines and word-wraps each paragraph.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text, boxes and icons of the menus and dialogs. Font ids: 0 normal (white), 1 title (yellow),
 * -1 and -3 small in the caller's colour; any other id is 0.
 */
public class GameFont {
	/**
	 * Static and set only by the constructor, so drawIcon draws nothing until a GameFont has been
	 * built.
	 */
	private static Image icons = null;

	public GameFont() {
		try {
			icons = Image.createImage("/icons.png");
		} catch (Exception e) {
			icons = null;
		}
	} // constructor()

	public static Font getFont(int id) {
		switch (id) {
		case 1:
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		case -1:
		case -3:
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		default:
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}
	} // getFont()

	public static int getLineHeight(int id) {
		return getFont(id).getHeight();
	} // getLineHeight()

	public static int stringWidth(int id, String s) {
		return getFont(id).stringWidth(s);
	} // stringWidth()

	/**
	 * The anchor may be a text box's alignment bits: vertical centre is turned into a top anchor,
	 * and a missing vertical or horizontal bit means top or left.
	 */
	public static void drawString(int id, String s, Graphics g, int x, int y, int anchor) {
		Font font = getFont(id);
		g.setFont(font);
		// Negative ids keep the caller's colour.
		if (id == 1)
			g.setColor(0xFFFF00);
		else if (id >= 0)
			g.setColor(0xFFFFFF);

		int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
		// Text cannot be anchored by VCENTER, so y moves up half the font height and the top is
		// used: height 14 at y = 100 draws from 93.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() / 2;
			v = Graphics.TOP;
		}
		if (v == 0)
			v = Graphics.TOP;
		if (h == 0)
			h = Graphics.LEFT;
		g.drawString(s, x, y, h | v);
	} // drawString()

	/**
	 * Breaks s at each '\n' (an empty paragraph gives an empty line), then wraps words to maxWidth;
	 * a word wider than maxWidth is cut.
	 */
	public static String[] wrapLines(int id, String s, int maxWidth) {
		Font font = getFont(id);
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = s.indexOf('\n', start);
			// "a\n" yields the paragraphs "a" and "", so a trailing newline adds an empty line.
			String para = end < 0 ? s.substring(start) : s.substring(start, end);
			wrap(font, para, maxWidth, lines);
			if (end < 0)
				break;
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	} // wrapLines()

	private static void wrap(Font font, String para, int maxWidth, Vector lines) {
		String line = "";
		int i = 0;
		int n = para.length();
		boolean added = false;
		while (i < n) {
			while (i < n && para.charAt(i) == ' ')
				i++;
			if (i >= n)
				break;
			int j = para.indexOf(' ', i);
			if (j < 0)
				j = n;
			String word = para.substring(i, j);
			i = j;
			String joined = line.length() == 0 ? word : line + " " + word;
			// A word joins the current line while the joined width fits; otherwise the line is
			// flushed and the word starts a new one.
			if (font.stringWidth(joined) <= maxWidth) {
				line = joined;
				continue;
			}
			if (line.length() > 0) {
				lines.addElement(line);
				added = true;
			}
			// cut a word that does not fit on a line of its own
			while (font.stringWidth(word) > maxWidth && word.length() > 1) {
				int k = word.length() - 1;
				// k ends at the longest prefix that fits, but at least 1, so every pass shortens
				// the word and the loop ends.
				while (k > 1 && font.stringWidth(word.substring(0, k)) > maxWidth)
					k--;
				lines.addElement(word.substring(0, k));
				added = true;
				word = word.substring(k);
			}
			line = word;
		}
		// An empty or all-space paragraph still gives one empty line, which keeps blank lines in
		// the output.
		if (line.length() > 0 || !added)
			lines.addElement(line);
	} // wrap()

	/**
	 * Box styles: 0 dialog, 1 menu title, 2 row and scroll track, 3 selected row, 4 menu frame.
	 */
	public static void drawBox(int style, Graphics g, int x, int y, int w, int h) {
		int fill;
		// -1 means no border.
		int border = -1;
		switch (style) {
		case 0:
			fill = 0x000080;
			border = 0xFFFFFF;
			break;
		case 1:
			fill = 0x000000;
			break;
		case 3:
			fill = 0x2040C0;
			border = 0xFFFF00;
			break;
		case 4:
			fill = 0x000000;
			border = 0xFFFFFF;
			break;
		default:
			fill = 0x202020;
			break;
		}
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		if (border >= 0) {
			g.setColor(border);
			// Drawn at w - 1 by h - 1 so the outline lies inside the w by h fill.
			g.drawRect(x, y, w - 1, h - 1);
		}
	} // drawBox()

	// cell icon of the 8x8 strip; the caller's clip is restored
	public static void drawIcon(int icon, Graphics g, int x, int y) {
		if (icons == null)
			return;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// clipRect intersects with the caller's clip, so an icon never draws outside it.
		g.clipRect(x, y, 8, 8);
		// Icon n is shifted 8n pixels left so its cell lands at x.
		g.drawImage(icons, x - icon * 8, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	} // drawIcon()

	/**
	 * Joins the fragments, breaks them at each "<BR>" and wraps every piece; a piece starting with
	 * "<C>" is centred. Returns {String[] lines, int[] flags} with flag 1 for a centred line.
	 */
	public static Object[] wrapText(int id, String[] fragments, int width) {
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < fragments.length; i++)
			all.append(fragments[i]);
		String text = all.toString();

		Vector lines = new Vector();
		Vector flags = new Vector();
		int start = 0;
		// The <= lets a text ending in "<BR>" reach the empty tail, which then ends the loop.
		while (start <= text.length()) {
			int end = text.indexOf("<BR>", start);
			String piece = end < 0 ? text.substring(start) : text.substring(start, end);
			// text after the last break counts only when there is some
			if (end < 0 && piece.length() == 0)
				break;
			Integer flag = new Integer(0);
			if (piece.startsWith("<C>")) {
				piece = piece.substring(3);
				flag = new Integer(1);
			}
			String[] wrapped = wrapLines(id, piece, width);
			for (int i = 0; i < wrapped.length; i++) {
				lines.addElement(wrapped[i]);
				flags.addElement(flag);
			}
			if (end < 0)
				break;
			// Skips the four characters of "<BR>".
			start = end + 4;
		}

		String[] lineArray = new String[lines.size()];
		lines.copyInto(lineArray);
		int[] flagArray = new int[flags.size()];
		for (int i = 0; i < flagArray.length; i++)
			flagArray[i] = ((Integer) flags.elementAt(i)).intValue();
		return new Object[] { lineArray, flagArray };
	} // wrapText()
} // class GameFont()
