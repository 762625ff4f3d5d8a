/*
 * Draws a canvas screen as a coloured title bar, an optional header item and a scrolling item
 * container below them, and routes keys and commands to them. The constructor measures the screen,
 * computes the content area and installs an internal command listener. keyPressed hands keys to
 * the active container and repaints. paint refreshes the container's bounds and picks a first
 * focus before drawing it. Commands added for an item are remembered so dispatchCommand can send
 * them to that item's own listener. Showing and hiding the screen register it as
 * ImageLoader.currentScreen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of the framework: a title bar, an optional header and a scrolling container of items.
 * Commands of the focused item show beside the screen's own and go to the item's listener.
 */
public abstract class Display2 extends Canvas {

	private static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Four pixels taller than the font, so the title drawn at y 2 has 2 px of padding above and
	 * below.
	 */
	private static final int titleHeight = titleFont.getHeight() + 4;

	/**
	 * paint and handleKey use it without a null check, so it must be set before the screen is
	 * shown.
	 */
	public ItemContainer activeContainer;
	public int screenWidth, screenHeight, contentTop, contentHeight, contentWidth, inset;
	public ScreenListener changeListener;

	// Drawn under the title bar; set by Form2.
	BaseItem2 header;

	private String title;
	/**
	 * Only receives commands that are not claimed by the item in commandItem.
	 */
	private CommandListener appListener;
	private BaseItem2 commandItem;

	/**
	 * Width and height are read before layoutScreen, which derives the content area from them.
	 */
	public Display2(String title, TextElement style, boolean createDefaultContainer) {
		this.title = title;
		screenWidth = getWidth();
		screenHeight = getHeight();
		layoutScreen();
		if (createDefaultContainer) {
			activeContainer = new ItemContainer(null, true, null, contentTop, contentTop + contentHeight);
			activeContainer.screen = this;
		}
		// The internal dispatcher stays on the Canvas for good, because the public
		// setCommandListener below only stores the application's listener.
		super.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				dispatchCommand(c);
			}
		});
	}

	/**
	 * Lays the header out at full width first, since contentTop needs its height. For example, a
	 * 14 px title font gives a titleHeight of 18, and a 20 px header makes contentTop 38.
	 */
	void layoutScreen() {
		contentTop = titleHeight;
		if (header != null) {
			header.layout(screenWidth, screenWidth);
			contentTop += header.height;
		}
		contentHeight = screenHeight - contentTop;
		contentWidth = screenWidth;
		inset = screenWidth;
	}

	public String getTitle() {
		return title;
	}

	public void setCommandListener(CommandListener l) {
		appListener = l;
	}

	/**
	 * A command of the item whose commands are shown goes to that item's listener, any other to the
	 * screen's listener.
	 */
	public void dispatchCommand(Command c) {
		BaseItem2 item = commandItem;
		if (item != null && item.commands != null && item.commands.contains(c) && item.commandListener != null) {
			item.commandListener.commandAction(c, item);
		} else if (appListener != null) {
			appListener.commandAction(c, this);
		}
	}

	/**
	 * The loop stops at the first null entry of the item's array. commandItem is set even when the
	 * item has no commands.
	 */
	public void addItemCommands(BaseItem2 item) {
		if (item.commands != null) {
			Object[] commands = item.commands.getItems();
			for (int i = 0; commands[i] != null; i++) {
				addCommand((Command) commands[i]);
			}
		}
		commandItem = item;
	}

	public void removeItemCommands(BaseItem2 item) {
		if (item.commands != null) {
			Object[] commands = item.commands.getItems();
			for (int i = 0; commands[i] != null; i++) {
				super.removeCommand((Command) commands[i]);
			}
		}
		// Only clears the routing if it still points at this item, so removing an item whose
		// commands are no longer shown keeps the current item's routing.
		if (commandItem == item) {
			commandItem = null;
		}
	}

	public boolean handleKey(int keyCode, int gameAction) {
		return activeContainer.keyPressed(keyCode, gameAction);
	}

	protected void keyPressed(int keyCode) {
		// Repaints after every key, whether or not the container handled it.
		handleKey(keyCode, getGameAction(keyCode));
		repaint();
	}

	public boolean needsRepaint() {
		return activeContainer != null && activeContainer.tickCursor();
	}

	public void setCurrentIndex(int i) {
		activeContainer.setFocusedIndex(i);
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x026472);
		g.fillRect(0, 0, screenWidth, titleHeight);
		if (title != null) {
			g.setColor(0xFFFFFF);
			g.setFont(titleFont);
			g.drawString(title, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (header != null) {
			header.render(0, titleHeight, 0, screenWidth, g);
		}
		ItemContainer container = activeContainer;
		// Bounds are reapplied on every paint, so a header added or a size changed since the last
		// paint takes effect here.
		container.setVerticalBounds(contentTop, contentTop + contentHeight);
		// When nothing is focused yet, the first item whose layoutMode is not 0 gets the focus.
		if (container.focusedIndex == -1) {
			for (int i = 0; i < container.itemArray.length; i++) {
				if (container.itemArray[i].layoutMode != 0) {
					container.setFocusedIndex(i);
					break;
				}
			}
		}
		// Clipping to the content area keeps scrolled items from drawing over the title bar and
		// header.
		g.setClip(0, contentTop, screenWidth, contentHeight);
		container.render(0, contentTop, 0, screenWidth, g);
	}

	protected void showNotify() {
		ImageLoader.currentScreen = this;
	}

	protected void hideNotify() {
		// Clears the registration only if no other screen has taken it over since.
		if (ImageLoader.currentScreen == this) {
			ImageLoader.currentScreen = null;
		}
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		layoutScreen();
		if (activeContainer != null) {
			activeContainer.needsLayout = false;
		}
	}
}
