/*
 * Loads a monospaced bitmap font into one image strip with a cell per glyph and a table from
 * character code to cell, then draws text by clipping each character's cell out of that strip. All
 * parsing happens in the constructor; any exception there leaves strip null, and drawText then
 * returns at once.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A monospaced bitmap font read from a .fnt resource: a first line "charWidth lineHeight RRGGBB",
 * then for each glyph a line with its decimal character code followed by lineHeight rows of
 * charWidth characters, '#' for ink and '.' for clear. The colour is the file's, not the caller's.
 */
public final class BitmapFont {

	/** advance of every character in pixels */
	public int charWidth = 6;

	/** cell height and line step in pixels */
	public int lineHeight = 10;

	/** all glyphs side by side, one cell each; null when the file could not be read */
	private Image strip;

	/** strip cell of each character code, -1 when the file has no glyph for it */
	private short[] cells = new short[256];

	/**
	 * Reads the font. A missing or bad file leaves the 6x10 metrics and a font that draws nothing.
	 */
	public BitmapFont(String resourcePath) {
		try {
			InputStream in = getClass().getResourceAsStream(resourcePath);
			StringBuffer text = new StringBuffer(4096);
			int c;
			while ((c = in.read()) != -1) {
				// Each byte becomes one char, so only single-byte codes 0..255 can be looked up.
				text.append((char) c);
			}
			in.close();

			// split into lines, dropping a trailing CR and blank lines (glyph rows are never blank)
			Vector lines = new Vector();
			String all = text.toString();
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				// trim also removes the CR of CRLF files.
				String line = all.substring(start, end).trim();
				if (line.length() > 0) {
					lines.addElement(line);
				}
				start = end + 1;
			}

			String header = (String) lines.elementAt(0);
			int s1 = header.indexOf(' ');
			int s2 = header.indexOf(' ', s1 + 1);
			int w = Integer.parseInt(header.substring(0, s1));
			int h = Integer.parseInt(header.substring(s1 + 1, s2).trim());
			int colour = 0xFF000000 | Integer.parseInt(header.substring(s2 + 1).trim(), 16);
			// Each glyph takes h + 1 lines: with h = 10 and 22 lines after the header this gives 2
			// glyphs; a partial glyph at the end is dropped.
			int glyphs = (lines.size() - 1) / (h + 1);
			if (w <= 0 || h <= 0 || glyphs == 0) {
				throw new IllegalArgumentException(resourcePath);
			}

			// The strip is w * glyphs pixels wide; pixel (x, y) of cell c sits at y * stripWidth +
			// c * w + x, and pixels without '#' stay 0, fully transparent.
			int[] argb = new int[w * glyphs * h];
			for (int i = 0; i < cells.length; i++) {
				cells[i] = -1;
			}
			for (int cell = 0; cell < glyphs; cell++) {
				int first = 1 + cell * (h + 1);
				int code = Integer.parseInt((String) lines.elementAt(first));
				for (int y = 0; y < h; y++) {
					String row = (String) lines.elementAt(first + 1 + y);
					for (int x = 0; x < w; x++) {
						// A row shorter than w throws, which ends the constructor through the
						// catch with no font.
						if (row.charAt(x) == '#') {
							argb[y * w * glyphs + cell * w + x] = colour;
						}
					}
				}
				// Codes outside 0..255 still take a strip cell but cannot be reached from
				// drawText.
				if (code >= 0 && code < cells.length) {
					cells[code] = (short) cell;
				}
			}

			strip = Image.createRGBImage(argb, w * glyphs, h, true);
			charWidth = w;
			lineHeight = h;
		} catch (Exception e) {
			// no glyphs: the default metrics stay and nothing is drawn
		}
	}

	/**
	 * Draws a line of text with its top at y. Anchor 0 puts its left edge at x, 1 (HCENTER) centres
	 * it on x, 2 puts its right edge at x. Each glyph is drawn through its own clip, whatever clip
	 * the caller left set; the caller's clip is restored afterwards.
	 */
	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		if (strip == null) {
			return;
		}
		int width = s.length() * charWidth;
		int left = x;
		if (anchor == 1) {
			// With charWidth 6, "AB" is 12 wide, so centring on x = 50 starts it at 44.
			left = x - width / 2;
		} else if (anchor == 2) {
			left = x - width;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Characters without a glyph leave a gap of one charWidth.
			if (c < cells.length && cells[c] >= 0) {
				int px = left + i * charWidth;
				g.setClip(px, y, charWidth, lineHeight);
				// The strip is shifted left so the wanted cell lands at px: cell 3 at width 6 is
				// drawn from px - 18.
				g.drawImage(strip, px - cells[c] * charWidth, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
