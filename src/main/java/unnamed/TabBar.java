/*
 * Draws a row of equal-width tab cells, each with an optional image above an optional label, and
 * fills the selected cell. The constructor works out the cell count and the tallest image. measure
 * turns that into the item height, and paintContent splits the measured width evenly among the
 * cells.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row of equal tab cells with a label and/or image each; the selected one is filled.
 */
public class TabBar extends BaseItem2 {

	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private final String[] labels;
	private final Image[] images;
	private final int count;
	private int selected;
	private int imageHeight;

	public TabBar(String[] labels, Image[] images) {
		super(null, 0, 0, null);
		this.labels = labels;
		this.images = images;
		// The count is the longer of the two arrays, so missing entries in either array simply
		// draw nothing in that cell.
		int n = labels == null ? 0 : labels.length;
		if (images != null && images.length > n) {
			n = images.length;
		}
		count = n;
		for (int i = 0; images != null && i < images.length; i++) {
			if (images[i] != null && images[i].getHeight() > imageHeight) {
				imageHeight = images[i].getHeight();
			}
		}
	}

	public void select(int i) {
		// Any index is accepted. One outside 0..count-1 matches no cell, so no cell is filled.
		selected = i;
		requestRepaint();
	}

	public void measure(int firstLineWidth, int lineWidth) {
		contentWidth = lineWidth;
		// One image row, sized to the tallest image, plus one font line and 4 pixels of padding.
		// Every cell therefore has the same height.
		contentHeight = font.getHeight() + 4 + imageHeight;
	}

	public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		if (count == 0) {
			return;
		}
		// Integer division. With width 176 and 3 tabs, each cell is 58 wide and the 2 pixels left
		// over on the right stay unpainted.
		int cell = contentWidth / count;
		g.setFont(font);
		for (int i = 0; i < count; i++) {
			int cx = x + i * cell;
			if (i == selected) {
				g.setColor(0x47C8C1);
				// The fill is drawn before the border so that the outline stays visible on the
				// selected cell.
				g.fillRect(cx, y, cell, contentHeight);
			}
			g.setColor(0x026472);
			g.drawRect(cx, y, cell - 1, contentHeight - 1);
			int ty = y + 2;
			if (images != null && i < images.length && images[i] != null) {
				g.drawImage(images[i], cx + cell / 2, ty, Graphics.TOP | Graphics.HCENTER);
				// The label moves down by the tallest image's height rather than this image's, so
				// labels line up across all cells.
				ty += imageHeight;
			}
			if (labels != null && i < labels.length && labels[i] != null) {
				g.setColor(0x000000);
				g.drawString(labels[i], cx + cell / 2, ty, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	public String getTypeName() {
		return "tabbar";
	}
}
