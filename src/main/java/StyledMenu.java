/*
 * Keeps named styles as StyledMenu instances that hold only fonts and colours; the public
 * constructor copies one by name. defineStyle must therefore run first, and an unknown name throws
 * NullPointerException. Callers add MenuItems, call layout, then paint each frame and pass key
 * actions to handleKey, which moves the selection or changes the selected item's value. selected
 * and getValue read the result back by id.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A framed box of menu items centred above the softkey row, drawn in a named style. Items are
 * addressed by their id, never by their position.
 */
public final class StyledMenu {

	/** the styles by name; each is a StyledMenu holding only fonts and colours */
	private static Hashtable styles = new Hashtable();

	/** space between the frame and the text */
	private static final int PAD = 4;

	private BitmapFont selectedFont, itemFont, titleFont;
	private int frameColor, fillColor, highlightColor;

	private String title;
	private Vector items = new Vector();

	/** position of the selected item */
	private int selection;

	private int boxX, boxY, boxWidth, boxHeight, rowHeight;

	private StyledMenu() {
	}

	/**
	 * Defines a style: the font of the selected item, of the other items and of the title, and the
	 * frame, fill and highlight colours (highlight 0 draws no highlight).
	 */
	public static void defineStyle(BitmapFont selectedFont, BitmapFont itemFont, BitmapFont titleFont,
			int frameColor, int fillColor, int highlightColor, String name) {
		StyledMenu style = new StyledMenu();
		style.selectedFont = selectedFont;
		style.itemFont = itemFont;
		style.titleFont = titleFont;
		style.frameColor = frameColor;
		style.fillColor = fillColor;
		style.highlightColor = highlightColor;
		styles.put(name, style);
	}

	public StyledMenu(String styleName, String title) {
		StyledMenu style = (StyledMenu) styles.get(styleName);
		selectedFont = style.selectedFont;
		itemFont = style.itemFont;
		titleFont = style.titleFont;
		frameColor = style.frameColor;
		fillColor = style.fillColor;
		highlightColor = style.highlightColor;
		this.title = title;
	}

	public void add(MenuItem item) {
		items.addElement(item);
	}

	/**
	 * Sizes the box for its widest text and centres it; selects the first item. Runs once, after
	 * every add().
	 */
	public void layout() {
		// Width is the character count times charWidth, taking the wider of the two item fonts so
		// that a row fits whether or not it is selected.
		int charWidth = Math.max(selectedFont.charWidth, itemFont.charWidth);
		rowHeight = Math.max(selectedFont.lineHeight, itemFont.lineHeight) + 2;

		int width = 0;
		int height = 0;
		if (title != null) {
			width = title.length() * titleFont.charWidth;
			height = titleFont.lineHeight + PAD;
		}
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			int chars = item.label.length();
			if (item.type != 0) {
				// A value item needs its label, one space and its widest value: "Sound" with
				// ON/OFF needs 5 + 1 + 3 = 9 characters.
				chars += 1 + item.valueWidth();
			}
			width = Math.max(width, chars * charWidth);
			for (int j = 0; j < item.lines.size(); j++) {
				width = Math.max(width, ((String) item.lines.elementAt(j)).length() * itemFont.charWidth);
			}
			// Each item takes one row plus one for each description line; all rows share
			// rowHeight, even the lines drawn in itemFont.
			height += rowHeight * (1 + item.lines.size());
		}

		boxWidth = width + PAD * 2;
		boxHeight = height + PAD * 2;
		// A box wider than the screen gets a negative x.
		boxX = (bluelava.getScreenWidth() - boxWidth) / 2;
		boxY = (bluelava.screenHeight - boxHeight) / 2;
		selection = 0;
	}

	/** Nothing to do: the box stays on screen while the app is away. */
	public void hide() {
	}

	public void paint(Graphics g) {
		// The clip keeps the fill and all text inside the box, so an over-long label is cut at the
		// frame.
		g.setClip(boxX, boxY, boxWidth, boxHeight);
		g.setColor(fillColor);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(frameColor);
		g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);

		int centreX = boxX + boxWidth / 2;
		int y = boxY + PAD;
		if (title != null) {
			titleFont.drawText(g, title, centreX, y, 1);
			y += titleFont.lineHeight + PAD;
		}

		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			BitmapFont font = itemFont;
			if (i == selection) {
				font = selectedFont;
				if (highlightColor != 0) {
					g.setColor(highlightColor);
					// Leaves a one-pixel gap inside the frame on each side and covers exactly one
					// row.
					g.drawRect(boxX + 2, y, boxWidth - 5, rowHeight - 1);
				}
			}
			// Plain items are centred. Value items put the label at the left padding and the value
			// against the right edge, passing the alignment codes 0 and 2 to drawText, and 1 for
			// centred text.
			if (item.type == 0) {
				font.drawText(g, item.label, centreX, y + 1, 1);
			} else {
				font.drawText(g, item.label, boxX + PAD, y + 1, 0);
				font.drawText(g, item.valueText(), boxX + boxWidth - PAD, y + 1, 2);
			}
			y += rowHeight;
			for (int j = 0; j < item.lines.size(); j++) {
				itemFont.drawText(g, (String) item.lines.elementAt(j), centreX, y + 1, 1);
				y += rowHeight;
			}
		}
	}

	/**
	 * Acts on a key action; returns false when the menu did not use it (FIRE on a plain item is
	 * left to the screen).
	 */
	public boolean handleKey(int action) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		MenuItem item = (MenuItem) items.elementAt(selection);
		switch (action) {
			case 1:
				// Adding count - 1 keeps the remainder non-negative: with three items, moving up
				// from 0 gives 2.
				selection = (selection + count - 1) % count;
				return true;
			case 2:
				selection = (selection + 1) % count;
				return true;
			case 3:
			case 4:
			case 5:
			case 22:
				// Any of these four actions flips a two-choice item between 0 and 1.
				if (item.type == 3) {
					item.value = 1 - item.value;
				} else if (item.type != 1) {
					return false;
				} else if (action == 3 || action == 4) {
					// LEFT/RIGHT step within the range
					item.value += action == 4 ? 1 : -1;
					// Calling setRange with the item's own bounds clamps the step, so LEFT at min
					// stays at min.
					item.setRange(item.min, item.max);
				} else {
					// FIRE steps up and wraps from the top to the bottom
					item.value = item.value >= item.max ? item.min : item.value + 1;
				}
				return true;
		}
		return false;
	}

	/** The id of the selected item, -1 when there are none. */
	public int selected() {
		if (items.size() == 0) {
			return -1;
		}
		return ((MenuItem) items.elementAt(selection)).id;
	}

	public void setSelected(int id) {
		for (int i = 0; i < items.size(); i++) {
			if (((MenuItem) items.elementAt(i)).id == id) {
				// There is no break, so with duplicate ids the last match wins; an unknown id
				// leaves the selection as it was.
				selection = i;
			}
		}
	}

	/** The value of the item with that id, 0 when there is none. */
	public int getValue(int id) {
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			if (item.id == id) {
				return item.value;
			}
		}
		return 0;
	}
}
