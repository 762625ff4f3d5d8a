/*
 * Measures a string once in a BitmapFont when constructed, which gives width, and draw copies each
 * glyph out of the font strip. setBox only stores layout values that draw does not use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A text ready to draw in a BitmapFont on one line. Characters the font lacks advance by the
 * width of a space.
 */
public class BitmapText {
	private final BitmapFont font;
	private final String text;
	public final int width;
	public int firstLineWidth, lineWidth, paddingVertical, orientation;

	BitmapText(BitmapFont font, String text) {
		this.font = font;
		// Null text is treated as empty, which gives a width of 0.
		this.text = text == null ? "" : text;
		int w = 0;
		for (int i = 0; i < this.text.length(); i++) {
			int index = font.chars.indexOf(this.text.charAt(i));
			// width is the sum of glyph widths: with a=5, b=3 and spaceWidth 4, the text "ab" plus
			// one character the font lacks gives 5+3+4 = 12.
			w += index < 0 ? font.spaceWidth : font.widths[index];
		}
		width = w;
	}

	public void setBox(int firstLineWidth, int lineWidth, int paddingVertical, int orientation) {
		this.firstLineWidth = firstLineWidth;
		this.lineWidth = lineWidth;
		this.paddingVertical = paddingVertical;
		this.orientation = orientation;
	}

	/**
	 * Draws the glyphs left to right with the top-left corner at x, y.
	 */
	public void draw(int x, int y, Graphics g) {
		int height = font.strip.getHeight();
		for (int i = 0; i < text.length(); i++) {
			int index = font.chars.indexOf(text.charAt(i));
			if (index < 0) {
				x += font.spaceWidth;
			} else if (font.widths[index] > 0) {
				g.drawRegion(font.strip, font.offsets[index], 0, font.widths[index], height, Sprite.TRANS_NONE, x, y,
						Graphics.TOP | Graphics.LEFT);
				x += font.widths[index];
			}
		}
	}
}
