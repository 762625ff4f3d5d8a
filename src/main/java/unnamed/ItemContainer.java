/*
 * Stacks child items vertically, with gapX between them, inside the band from viewTop to
 * viewBottom, and tracks one focused child whose previous style is saved and later restored.
 * measure lays out the children and records each one's y in childY. paintContent draws them
 * shifted by scrollOffset and remembers where it painted, which top() uses to compare a child's
 * screen position with the band. Up and down keys first scroll within a tall focused child by at
 * most half the band, then move the focus to the nearest child with a non-zero layoutMode.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stacks items vertically inside a viewport, keeps one of them focused and scrolls it into view.
 */
public class ItemContainer extends BaseItem2 {

	public Vector itemList = new Vector();
	// Rebuilt whenever itemList changes.
	public BaseItem2[] itemArray = new BaseItem2[0];
	/**
	 * Holds -1 when nothing is focused. insertItem shifts it so it keeps pointing at the same
	 * child.
	 */
	public int focusedIndex = -1;
	public BaseItem2 focusedItem;
	// A pending auto-focus of changedIndex, done at the next measure.
	public boolean changeNotif;
	public int changedIndex;
	// Always 0 or less.
	public int scrollOffset;
	public boolean scrollable;
	public BaseItem2 anchorItem, targetItem;

	private TextElement savedStyle;
	private int viewTop, viewBottom;
	private int[] childY = new int[0];
	// Where the content was last painted, before scrolling.
	private int paintTop = -1;

	public ItemContainer(String label, boolean focusFirst, TextElement style, int yTop, int yBottom) {
		this(label, focusFirst, style, yTop, yBottom, false);
	}

	public ItemContainer(String label, boolean focusFirst, TextElement style, int yTop, int yBottom, boolean flag) {
		super(label, 0, 3, style);
		viewTop = yTop;
		viewBottom = yBottom;
	}

	public void addItem(BaseItem2 item) {
		insertItem(itemList.size(), item);
	}

	public void insertItem(int index, BaseItem2 item) {
		item.parent = this;
		itemList.insertElementAt(item, index);
		// Inserting at or before the focused index pushes the focused child down one place; with
		// focus 2, inserting at 1 gives focus 3.
		if (focusedIndex >= index) {
			focusedIndex++;
		}
		changed();
	}

	public void clearItems() {
		// Drops the focus first, so the focused child gets its saved style back before it is
		// removed.
		blur(focusedIndex);
		itemList.removeAllElements();
		scrollOffset = 0;
		changed();
	}

	public int count() {
		return itemList.size();
	}

	private void changed() {
		// A fresh array is built each time, so measure and paintContent, which hold the old array
		// in a local, are not affected mid-loop.
		itemArray = new BaseItem2[itemList.size()];
		itemList.copyInto(itemArray);
		needsLayout = false;
		requestRepaint();
	}

	/**
	 * Moves the focus to item, which is entry i.
	 */
	public void layoutChild(int i, BaseItem2 item, int dir) {
		if (item != focusedItem) {
			if (focusedItem != null) {
				// Gives the old focus holder back the style saved when it gained focus. The value
				// attachTo returns is kept, so setStyle can restore it on the next focus change or
				// blur.
				focusedItem.setStyle(savedStyle);
			}
			savedStyle = item.attachTo(ImageLoader.focusedStyle, dir);
			focusedIndex = i;
			focusedItem = item;
			// Uses childY from the last measure, so a child that has not been measured yet is not
			// scrolled to.
			scrollIntoView(i);
			needsLayout = false;
		}
		// Repaints even when the focus did not change.
		requestRepaint();
	}

	public void setFocusedIndex(int i) {
		if (i >= 0 && i < itemList.size()) {
			layoutChild(i, (BaseItem2) itemList.elementAt(i), 0);
		}
	}

	public void blur(int i) {
		if (i != -1 && i == focusedIndex) {
			focusedItem.setStyle(savedStyle);
			focusedIndex = -1;
			focusedItem = null;
		}
	}

	public void setVerticalBounds(int top, int bottom) {
		viewTop = top;
		viewBottom = bottom;
	}

	public void scrollTo(int i, int off) {
		if (i < 0) {
			// A negative index sets the offset directly instead of scrolling to a child.
			scrollOffset = off;
		} else {
			scrollIntoView(i);
		}
	}

	public void setStyle(TextElement s, boolean ignoreBackground) {
		if (s != null) {
			applyStyle(s);
		}
		if (ignoreBackground) {
			background = null;
		}
	}

	private int top(int i) {
		// Until the first paint, positions are measured from viewTop.
		return (paintTop == -1 ? viewTop : paintTop) + scrollOffset + childY[i];
	}

	private void scrollIntoView(int i) {
		// Ignores a child not yet measured and a band with no height.
		if (i >= childY.length || viewBottom <= viewTop) {
			return;
		}
		BaseItem2 item = itemArray[i];
		int over = top(i) + item.height - viewBottom;
		if (over > 0) {
			// Scrolls up so the child's bottom shows, but never so far that its top passes
			// viewTop. For example, top 150, height 80, viewBottom 200 and viewTop 40 give over 30
			// and room 110, so the content moves up 30.
			scrollOffset -= Math.min(over, top(i) - viewTop);
		}
		if (top(i) < viewTop) {
			scrollOffset += viewTop - top(i);
		}
		// Clamping keeps the content from being pulled down past its start.
		if (scrollOffset > 0) {
			scrollOffset = 0;
		}
	}

	public boolean keyPressed(int keyCode, int gameAction) {
		if (focusedItem != null && focusedItem.keyPressed(keyCode, gameAction)) {
			return true;
		}
		int half = (viewBottom - viewTop) / 2;
		if (gameAction == Canvas.DOWN) {
			if (focusedIndex != -1 && focusedIndex < childY.length) {
				int below = top(focusedIndex) + focusedItem.height - viewBottom;
				if (below > 0) {
					// With a band from 40 to 200, half is 80: a child ending 130 below viewBottom
					// scrolls 80 on this press and 50 on the next.
					scrollOffset -= Math.min(below, half);
					requestRepaint();
					return true;
				}
			}
			for (int i = focusedIndex + 1; i < itemArray.length; i++) {
				// Children with layoutMode 0 are skipped, and the first later one with a non-zero
				// mode takes the focus.
				if (itemArray[i].layoutMode != 0) {
					layoutChild(i, itemArray[i], gameAction);
					return true;
				}
			}
		} else if (gameAction == Canvas.UP) {
			if (focusedIndex != -1 && focusedIndex < childY.length) {
				int above = viewTop - top(focusedIndex);
				if (above > 0) {
					scrollOffset = Math.min(0, scrollOffset + Math.min(above, half));
					requestRepaint();
					return true;
				}
			}
			for (int i = focusedIndex - 1; i >= 0; i--) {
				if (itemArray[i].layoutMode != 0) {
					layoutChild(i, itemArray[i], gameAction);
					return true;
				}
			}
		}
		// Keys that neither scrolled nor moved the focus fall through, including down or up at the
		// last focusable child in that direction.
		return false;
	}

	public void measure(int firstLineWidth, int lineWidth) {
		BaseItem2[] items = itemArray;
		int[] ys = new int[items.length];
		int y = 0;
		contentWidth = 0;
		for (int i = 0; i < items.length; i++) {
			if (!items[i].needsLayout) {
				items[i].layout(lineWidth, lineWidth);
			}
			if (i > 0) {
				// Each child after the first is placed gapX below the one before; heights 20 and
				// 30 with gap 2 give ys 0 and 22 and a contentHeight of 52.
				y += gapX;
			}
			ys[i] = y;
			y += items[i].height;
			if (items[i].width > contentWidth) {
				contentWidth = items[i].width;
			}
		}
		childY = ys;
		contentHeight = y;
		// The pending auto-focus runs after childY is refreshed, so scrollIntoView sees current
		// positions. An index past the end leaves it pending.
		if (changeNotif && changedIndex < count()) {
			changeNotif = false;
			setFocusedIndex(changedIndex);
		}
	}

	public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		// Remembered so that top() can turn childY into screen positions when keys are handled
		// later.
		paintTop = y;
		BaseItem2[] items = itemArray;
		int[] ys = childY;
		// Both bounds are checked because itemArray can grow before the next measure updates
		// childY.
		for (int i = 0; i < items.length && i < ys.length; i++) {
			items[i].render(x, y + scrollOffset + ys[i], leftBorder, rightBorder, g);
		}
	}

	public boolean tickCursor() {
		return focusedItem != null && focusedItem.tickCursor();
	}

	public String getTypeName() {
		return "container";
	}
}
