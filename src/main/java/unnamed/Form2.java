/*
 * Builds a form screen on a default container, placing appended items in it or a TabBar as header.
 */
package unnamed;

/**
 * A screen of items in one container. A TabBar appended to it becomes the header under the title.
 */
public class Form2 extends Display2 {

	public Form2(String title, TextElement style) {
		super(title, style, true);
	}

	/**
	 * A TabBar becomes the header instead: the content area is recomputed below it, and -1 means
	 * it has no index.
	 */
	public int append(BaseItem2 item) {
		if (item instanceof TabBar) {
			item.screen = this;
			header = item;
			layoutScreen();
			activeContainer.setVerticalBounds(contentTop, contentTop + contentHeight);
			return -1;
		}
		activeContainer.addItem(item);
		return activeContainer.count() - 1;
	}

	public void focusItem(BaseItem2 item) {
		int index = activeContainer.itemList.indexOf(item);
		if (index != -1) {
			activeContainer.setFocusedIndex(index);
		}
	}
}
