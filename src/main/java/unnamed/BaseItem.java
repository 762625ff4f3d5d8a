/*
 * Text item that measure wraps into lines and paintContent draws line by line. measure must run
 * before painting, because lines stays null until then and nothing is drawn. applyStyle copies the
 * style's font and color into the fields that both steps read.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text item. The text is wrapped to the width given by layout and drawn line by line.
 */
public class BaseItem extends BaseItem2 {

	public String text;
	public Font font;
	public int textColor;
	public int minContentWidth;
	public BitmapFont bitmapFonts;

	/**
	 * Wrapped lines from the last measure. Null until measure runs, or when text is null, and
	 * paintContent then draws nothing.
	 */
	private String[] lines;

	public BaseItem(String label, String text, TextElement style) {
		this(label, text, 0, style);
	}

	public BaseItem(String label, String text, int layoutMode, TextElement style) {
		super(label, 0, layoutMode, style);
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		if (needsLayout) {
			needsLayout = false;
			requestRepaint();
		}
	}

	public void applyStyle(TextElement s) {
		super.applyStyle(s);
		font = s.font;
		textColor = s.getColor();
	}

	public void measure(int firstLineWidth, int lineWidth) {
		if (text == null) {
			lines = null;
			contentWidth = 0;
			contentHeight = 0;
			return;
		}
		// Falls back to the platform default font when no style font was applied; paintContent
		// uses the same fallback so the two steps agree.
		Font f = font != null ? font : Font.getDefaultFont();
		// The first line wraps to firstLineWidth and later lines wrap to lineWidth.
		lines = TextUtil.wrapText(text, f, firstLineWidth, lineWidth);
		contentWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			int w = f.stringWidth(lines[i]);
			if (w > contentWidth) {
				contentWidth = w;
			}
		}
		// gapX counts only between lines: 3 lines of font height 12 with gapX 2 give 3*12 + 2*2 =
		// 40.
		contentHeight = lines.length * f.getHeight() + (lines.length - 1) * gapX;
	}

	public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		if (lines == null) {
			return;
		}
		Font f = font != null ? font : Font.getDefaultFont();
		g.setFont(f);
		g.setColor(textColor);
		for (int i = 0; i < lines.length; i++) {
			// centered wins over rightAligned. The center is the midpoint of the borders, so
			// borders 10 and 230 give 120; x is used only for left alignment.
			if (centered) {
				g.drawString(lines[i], (leftBorder + rightBorder) / 2, y, Graphics.TOP | Graphics.HCENTER);
			} else if (rightAligned) {
				g.drawString(lines[i], rightBorder, y, Graphics.TOP | Graphics.RIGHT);
			} else {
				g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
			}
			// Advances by the same spacing that measure used to compute contentHeight.
			y += f.getHeight() + gapX;
		}
	}

	public String getTypeName() {
		return "stringitem";
	}
}
