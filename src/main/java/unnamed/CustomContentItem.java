package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base for items that size and paint their own content. This class clips and translates the
 * Graphics and routes key and pointer events to the overridable hooks below.
 */
public abstract class CustomContentItem extends BaseItem2 {

	private static final Font defaultFont = Font.getDefaultFont();
	/** Contains x, y, width, height */
	private int[] bounds = new int[4];
	private int clipWidth;
	private int clipHeight;

	public CustomContentItem(String label) {
		this(label, null);
	}

	public CustomContentItem(String label, TextElement style) {
		super(label, 0, 3, style);
		this.bounds = new int[4];
	}

	/**
	 * Returns the content width of this item in pixels.
	 * 
	 * @param width
	 *            available height, or -1 when unknown
	 * @return
	 */
	public abstract int getContentWidth(int width);

	/**
	 * Returns the content height of this item for the given width.
	 * 
	 * @param width
	 * @return
	 */
	public abstract int getContentHeight(int width);

	/**
	 * Paints the content with the origin translated to the item's top left
	 * corner and the clip set to the content area.
	 */
	public abstract void paintContent(Graphics g, int width, int height);

	/**
	 * Called on a traversal into or within this item. Returning true keeps the
	 * focus in this item and takes visRect as the area to show.
	 * 
	 * @param dir
	 *            (UP, DOWN, LEFT, RIGHT)
	 * @param viewportWidth
	 * @param viewportHeight
	 * @param visRect
	 *            Rect<x, y, width, height>
	 */
	public boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
		return false;
	}

	/**
	 * Called after a new style has been applied.
	 */
	public void onStyleChanged() {
	}

	/**
	 * Called when a key is pressed.
	 * 
	 * @param keyCode
	 */
	public void onKeyDown(int keyCode) {
		
	}

	/**
	 * Called when a pointer press is received.
	 *
	 * @param code
	 */
	public void onPointerPress(int code) {
		
	}

	/**
	 * Called when a key repeat is received.
	 *
	 * @param code
	 */
	public void onKeyRepeat(int code) {
		
	}

	public String getTypeName() {
		return "customitem";
	}

	public void measure(int firstLineWidth, int lineWidth) {
		// 0xFFFFFFFF is -1 as an int, the "unknown" width that getContentWidth accepts.
		int fullWidth = getContentWidth(0xFFFFFFFF);
		this.minWidth = fullWidth;

		boolean resized = false;
		// minWidth keeps the natural width. Content wider than the window is clamped, its height
		// is asked for the clamped width, and onResize runs only in that case.
		if (fullWidth > lineWidth) {
			fullWidth = lineWidth;
			resized = true;
		}
		int fullHeight = getContentHeight(fullWidth);
		this.minHeight = fullHeight;
		if (resized) {
			onResize(fullWidth, fullHeight);
		}

		this.contentWidth = fullWidth;
		this.contentHeight = fullHeight;
	}

	public void onResize(int width, int height) {
		
	}

	public void paintContent(int offsetX, int offsetY, int leftBorder, int rightBorder, Graphics g) {
		// The parent clip is saved here so it can be restored after painting. clipRect only
		// intersects, so the content cannot draw outside the parent clip.
		int parentOffsetX = g.getClipX();
		int parentOffsetY = g.getClipY();
		this.clipWidth = g.getClipWidth();
		this.clipHeight = g.getClipHeight();
		g.clipRect(offsetX, offsetY, this.contentWidth, this.contentHeight);
		g.translate(offsetX, offsetY);
		// Colour, stroke and font are reset so every paintContent call starts from the same state.
		g.setColor(0x000000);
		g.setStrokeStyle(Graphics.SOLID);
		g.setFont(CustomContentItem.defaultFont);
		this.paintContent(g, this.contentWidth, this.contentHeight);
		// The translation is undone before the saved clip is restored, because the saved clip is
		// in untranslated coordinates.
		g.translate(-offsetX, -offsetY);
		g.setClip(parentOffsetX, parentOffsetY, this.clipWidth, this.clipHeight);
	}
	
	public void setStyle(TextElement style) {
		super.setStyle(style);
		this.onStyleChanged();
	}
	
	public TextElement attachTo(TextElement focused, int dir) {
		// Uses whatever bounds the last key press left and the clip size from the last paint; the
		// result is ignored.
		this.traverse(dir, this.clipWidth, this.clipHeight, bounds);
		return super.attachTo(focused, dir);
	}

	// Handle Events
	public boolean keyPressed(int keyCode, int gameAction) {
		// Arrow directions go to traverse first, with bounds preset to the whole content. If
		// traverse returns true, its rectangle becomes the focus area and the key is consumed.
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT
				|| gameAction == Canvas.RIGHT) {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = contentWidth;
			bounds[3] = contentHeight;
			if (this.traverse(gameAction, this.clipWidth, this.clipHeight, bounds)) {
				this.focusX = bounds[0];
				this.focusY = bounds[1];
				this.focusWidth = bounds[2];
				this.focusHeight = bounds[3];
				return true;
			}
		}
		this.onKeyDown(keyCode);
		// The event reaches the base class only while needsLayout is set; otherwise it counts as
		// handled.
		if (!this.needsLayout) return true;
		return super.keyPressed(keyCode, gameAction);
	}

	public boolean keyRepeated(int keyCode, int gameAction) {
		this.onKeyRepeat(keyCode);
		if (!this.needsLayout) return true;
		return super.keyRepeated(keyCode, gameAction);
	}

	public boolean pointerPressed(int x, int y) {
		this.onPointerPress(x);
		if (!this.needsLayout) return true;
		return super.pointerPressed(x, y);
	}
}
