/*
 * Shows ChoiceItem entries in the inherited item list and acts by choice type as a
 * multiple-selection list, an exclusive list, a popup or an implicit list. Key presses and
 * commands pick entries through setItemSelected. That method keeps the single selection in
 * selectedIndex, marks the items, and then either lays out the changed child or records a change
 * notification. For the popup type, a separate IconItem mirrors the selected text, and while
 * popupOpen is true only that entry is measured and painted. openPopup and closePopup flip the
 * flag, swap the parent's scroll offset and set the focus rectangle. The group makes itself the
 * command listener and passes commands it does not handle on to choiceListener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceGroup extends ItemContainer implements CommandListener2
{
	/**
	 * These two commands are added in setStyle(style, focus) only for MULTIPLE groups and are
	 * handled in commandAction.
	 */
	public static final Command	markCommand = new Command("Mark", Command.ITEM, 9);
	public static final Command	unmarkCommand = new Command("Unmark", Command.ITEM, 10);

	/**
	 * Single-selection index for non-multiple groups. It starts at 0 and becomes -1 only after
	 * reset(), which lets append pick the first new entry again.
	 */
	private int						selectedIndex;
	private boolean					multiple;
	private int						choiceType;
	private boolean					implicit;
	private Command					selectCommand;

	/**
	 * Static, so every group shares one image, drawn with the colours of whichever instance builds
	 * it first.
	 */
	private static Image			checkImage;

	private boolean					popup;
	private int						lineColor = 0;
	private int						fillColor = 0xFFFFFF;
	/**
	 * The single entry shown for a popup group, created only for Choice.POPUP; its parent is set
	 * to this group.
	 */
	private IconItem					popupList;
	private boolean					popupOpen;

	/**
	 * The parent's scroll offset, saved in closePopup and restored in openPopup.
	 */
	private int						savedScroll;
	/**
	 * savedX and savedY hold the content size measured while popupOpen is false; layout uses them
	 * to grow the inner size.
	 */
	private int						savedX;
	private int						savedY;

	/**
	 * Receives every command that commandAction does not handle itself.
	 */
	private CommandListener2			choiceListener;

	public ChoiceGroup(String label, int choiceType, TextElement style)
	{
		this(label, choiceType, new String[0], null, style, false);
	}

	public ChoiceGroup(String label, int choiceType, String[] items, Image[] icons, TextElement style, boolean implicit)
	{
		this(label, choiceType, createItems(items, icons, choiceType, style), style, implicit);
	}

	public ChoiceGroup(String label, int choiceType, ChoiceItem[] items, TextElement style, boolean implicit)
	{
		super(label, false, style, -1, -1);
		// Any type other than the four Choice constants is rejected with IllegalArgumentException.
		switch (choiceType)
		{
			case Choice.MULTIPLE:
				multiple = true;
				break;
			case Choice.EXCLUSIVE:
				break;
			case Choice.POPUP:
				popup = true;
				// A popup group starts with popupOpen true, so only popupList is painted until
				// openPopup or closePopup changes the state.
				popupOpen = true;
				popupList = new IconItem(null, null, style);
				popupList.setAlignment(Graphics.RIGHT);
				popupList.setLayoutMode(2);
				popupList.parent = this;
				break;
			case Choice.IMPLICIT:
				if (!implicit)		// type 3 is only accepted as implicit
					throw new IllegalArgumentException();
				this.implicit = true;			// all selection events are implicit
				// Implicit groups raise change notifications from the start.
				changeNotif = true;
				break;
			default:
				throw new IllegalArgumentException();
		}
		this.choiceType = choiceType;

		// Items are added without a style here, so they keep the style they were built with.
		for (int i = 0; i < items.length; i++)
			append(items[i]);
	}

	/**
	 * When icons is not null it must be at least as long as items, or the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static ChoiceItem[] createItems(String[] items, Image[] icons, int choiceType, TextElement style)
	{
		ChoiceItem[] result = new ChoiceItem[items.length];
		for (int i = 0; i < items.length; i++)
			result[i] = new ChoiceItem(items[i], (icons == null)? null: icons[i], choiceType, style);
		return result;
	}

	/**
	 * Builds the shared check image lazily on first call and returns the same image afterwards.
	 */
	public Image createCheckImage()
	{
		if (checkImage == null)
		{
			checkImage = Image.createImage(9, 12);
			Graphics g = checkImage.getGraphics();
			g.setColor(fillColor);
			g.fillRect(0, 0, 10, 13);
			g.setColor(lineColor);
			g.drawLine(0, 0, 9, 0);
			g.drawLine(3, 3, 3, 9);
			g.drawLine(4, 3, 4, 10);
			g.drawLine(5, 3, 5, 9);
			g.drawLine(2, 8, 6, 8);
			g.drawLine(1, 7, 7, 7);
		}
		return checkImage;
	}

	public String getString(int elementNum)
	{
		return ((ChoiceItem)itemList.elementAt(elementNum)).getText();
	}

	public int append(String itemname, Image img, TextElement style)
	{
		return append(new ChoiceItem(itemname, img, choiceType, style), style);
	}

	public int append(ChoiceItem item)
	{
		return append(item, null);
	}

	/**
	 * Returns the new entry's index; appending to a list of two entries returns 2. A null style
	 * leaves the item's style unchanged.
	 */
	public int append(ChoiceItem item, TextElement style)
	{
		addItem(item);
		if (style != null)
			item.applyStyle(style);

		// After reset() has set selectedIndex to -1, the first entry appended becomes the popup's
		// selection and text.
		if (popup && popupOpen && selectedIndex == -1)
		{
			popupList.setText(item.text);
			selectedIndex = 0;
		}

		return itemList.size() - 1;
	}

	public void set(int elmNum, String itemname, Image img)
	{
		set(elmNum, itemname, img, null);
	}

	/**
	 * A null image keeps the current icon and a null style keeps the current style. A pending
	 * layout flag is consumed and turned into a repaint.
	 */
	public void set(int elmNum, String itemname, Image img, TextElement style)
	{
		ChoiceItem item = (ChoiceItem)itemList.elementAt(elmNum);
		item.setText(itemname);
		if (img != null)
			item.setIcon(img);
		if (style != null)
			item.applyStyle(style);

		if (needsLayout)
		{
			needsLayout = false;
			requestRepaint();
		}
	}

	public void reset()
	{
		clearItems();
		selectedIndex = -1;
	}

	public int getSelectedIndex()
	{
		// Multiple groups and empty groups report -1; implicit groups report the focused entry
		// instead of the stored selection.
		if (multiple || itemList.size() == 0)
			return -1;
		if (implicit)
			return focusedIndex;

		return selectedIndex;
	}

	public void setItemSelected(int elmNum, boolean sel)
	{
		// Multiple groups just set the flag on one entry. Single groups ignore sel == false,
		// because the only way to clear a selection is to select another entry.
		if (multiple)
			((ChoiceItem)itemList.elementAt(elmNum)).setSelected(sel);
		else
		{
			if (!sel)
				return;

			// Deselects the previous entry first, so at most one entry stays marked.
			if (selectedIndex != -1)
				((ChoiceItem)itemList.elementAt(selectedIndex)).setSelected(false);

			ChoiceItem item = (ChoiceItem)itemList.elementAt(elmNum);
			item.setSelected(true);
			selectedIndex = elmNum;

			// When attached, a pending layout lays out just this child; otherwise the change is
			// recorded in changeNotif and changedIndex for later notification.
			if (attached)
			{
				if (needsLayout)
					layoutChild(elmNum, item, 0);
				else
				{
					changeNotif = true;
					changedIndex = elmNum;
				}
			}

			if (popup)
				popupList.setText(item.getText());
		}

		// A pending layout is turned into a repaint request.
		if (needsLayout)
		{
			needsLayout = false;
			requestRepaint();
		}
	}

	public void expandPopup()
	{
		if (popup && !popupOpen)
			openPopup();
	}

	public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g)
	{
		// While popupOpen is true only the single popup entry is drawn, not the full list.
		if (popup && popupOpen)
			popupList.paintContent(x, y, leftBorder, rightBorder, g);
		else
			super.paintContent(x, y, leftBorder, rightBorder, g);
	}

	public void layout(int firstLineWidth, int lineWidth)
	{
		super.layout(firstLineWidth, lineWidth);
		// Adds back the difference between the size saved in measure and the current content size.
		// For example, savedY 80 and contentHeight 20 add 60 to innerHeight.
		if (popup && !popupOpen)
		{
			innerWidth += savedX-contentWidth;
			innerHeight += savedY-contentHeight;
		}
	}

	public void measure(int firstLineWidth, int lineWidth)
	{
		super.measure(firstLineWidth, lineWidth);
		if (popup)
		{
			// The popup entry gets the shared check image as its icon the first time it is
			// measured.
			if (popupList.icon == null)
				popupList.setIcon(createCheckImage());

			if (popupOpen)
			{
				// Falls back to the first entry's text when no selection text has been set yet.
				if (popupList.getText() == null && itemList.size() > 0)
				{
					BaseItem item = (ChoiceItem)itemList.elementAt(0);
					popupList.setText(item.getText());
				}

				if (!popupList.needsLayout)
				{
					// The popup entry gets the available size plus this container's margins,
					// borders and padding.
					int offset = marginLeft + borderWidth + innerLeft + innerRight + borderWidth + marginRight;
					popupList.layout(firstLineWidth + offset, lineWidth + offset);
				}
			}
			else
			{
				// Remembered while closed, for the size adjustment in layout.
				savedX = contentWidth;
				savedY = contentHeight;
			}
			// In both states the reported content height becomes the popup entry's height.
			contentHeight = popupList.contentHeight;
		}
	}

	public String getTypeName()
	{
		return "choicegroup";
	}

	/**
	 * Restores the parent's scroll position saved by closePopup and then invalidates so the group
	 * is measured again.
	 */
	private void openPopup()
	{
		popupOpen = true;
		if (parent instanceof ItemContainer)
			((ItemContainer)parent).scrollOffset = savedScroll;
		invalidate();
	}

	/**
	 * Saves the parent's scroll first, then moves focus to the selected entry, so the full list
	 * shows with that entry in view.
	 */
	private void closePopup()
	{
		if (parent instanceof ItemContainer)
			savedScroll = ((ItemContainer)parent).scrollOffset;

		popupOpen = false;
		setFocusedIndex(selectedIndex);

		// With no entry at selectedIndex (an empty list), the group's own size is used.
		BaseItem2 selectedItem = (selectedIndex >= 0 && selectedIndex < itemArray.length)? itemArray[selectedIndex]: null;
		// An entry whose areaTop equals areaBottom is treated like a missing one, and the whole
		// group becomes the focus area.
		if (selectedItem != null && selectedItem.areaTop != selectedItem.areaBottom)
		{
			// Example: item height 20, gapX 2 and selectedIndex 3 give focusY = 66.
			focusY = (selectedItem.height + gapX) * selectedIndex;
			focusHeight = selectedItem.height;
			focusX = 0;
			focusWidth = selectedItem.width;
		}
		else
		{
			focusX = 0;
			focusY = 0;
			focusHeight = height + 20;
			focusWidth = width;
		}
	}

	public boolean keyPressed(int pressedKey, int gameAction)
	{
		// An empty group reports every key as unhandled.
		if (itemList.size() == 0)
			return false;		// unhandled, since we can't handle it

		boolean handled = false;
		// While popupOpen is true the container's own navigation is skipped, so keys reach the
		// branches below.
		if (!popup || !popupOpen)
			handled = super.keyPressed(pressedKey, gameAction);

		if (!handled)	// still need to handle the action
		{
			// KEY_NUM5 is left to the number-key branch below, so it selects index 4 instead of
			// acting as fire.
			if (gameAction == Canvas.FIRE && pressedKey != Canvas.KEY_NUM5)
			{
				// Multiple groups toggle the focused entry directly, without going through
				// setItemSelected.
				if (multiple)
					((ChoiceItem)focusedItem).toggle();
				else if (popup)
				{
					if (popupOpen)
						closePopup();
					else
					{
						// Selects the focused entry before openPopup, so the popup entry shows the
						// new choice.
						setItemSelected(focusedIndex, true);
						openPopup();
					}

					invalidate();
				}
				else
				{
					setItemSelected(focusedIndex, true);
					if (implicit)
					{
						Display2 display = getScreen();
						if (display != null)
							display.dispatchCommand((selectCommand != null)? selectCommand: SelectionList.SELECT_COMMAND);
					}
				}

				// Focus is taken back only on a Form2 screen, and not for implicit groups or while
				// the popup list is showing.
				if (choiceType != Choice.IMPLICIT && (!popup || popupOpen))
				{
					Display2 screen = getScreen();
					if (screen instanceof Form2)
						focus();
				}

				return true;
			}

			// number keys 1..9 select the matching entry directly
			if (pressedKey >= Canvas.KEY_NUM1 && pressedKey <= Canvas.KEY_NUM9)
			{
				// KEY_NUM1 maps to index 0 and KEY_NUM9 to index 8. Keys past the list, or pressed
				// while the popup is open, fall through unhandled.
				int chosenNum = pressedKey - Canvas.KEY_NUM1;
				if (chosenNum < itemList.size() && (!popup || !popupOpen))
				{
					setItemSelected(chosenNum, true);

					if (popup)
						openPopup();

					if (choiceType != Choice.IMPLICIT)
					{
						Display2 screen = getScreen();
						if (screen instanceof Form2)
							focus();
					}

					if (implicit)
					{
						Display2 display = getScreen();
						if (display != null)
							display.dispatchCommand((selectCommand != null)? selectCommand: SelectionList.SELECT_COMMAND);
					}

					return true;
				}
			}
			else if (popup && !popupOpen)
			{
				openPopup();
				return true;
			}
		}

		return handled;
	}

	public void setSelectCommand(Command selectCommand)
	{
		this.selectCommand = selectCommand;
	}

	/**
	 * Multiple groups drop markCommand, and the others drop the shared and the current select
	 * command, before cmd is added. This keeps only one select command on the item.
	 */
	public void setupCommands(Command cmd)
	{
		// Removes the earlier select command and makes cmd the select and default command. The
		// first listener seen, other than the group itself, is kept as choiceListener, so commands
		// not handled here still reach it.
		if (choiceType == Choice.MULTIPLE)
			removeCommand(markCommand);
		else
		{
			removeCommand(SelectionList.SELECT_COMMAND);
			if (selectCommand != null)
				removeCommand(selectCommand);

		}
		if (choiceListener == null && commandListener != this)
			choiceListener = commandListener;
		addCommand(cmd);
		selectCommand = cmd;
		defaultCommand = cmd;
		commandListener = this;
	}

	public void setStyle(TextElement style)
	{
		// For popups, a style change while the full list is showing switches back to the single
		// entry. The item commands are then removed from the screen.
		if (popup)
		{
			if (popupOpen)
				popupList.applyStyle(style);
			else
			{
				popupOpen = true;		// activate the menu
				invalidate();
			}

			applyStyle(style);

			Display2 display = getScreen();
			if (display != null)
				display.removeItemCommands(this);
		}
		else
			super.setStyle(style);
	}

	public TextElement attachTo(TextElement style, int direction)
	{
		// Non-popup groups, and popups showing the full list, use the container's normal attach.
		if (!popup || !popupOpen)
			return super.attachTo(style, direction);

		if (overrideStyle != null)
			style = overrideStyle;		// ignore passed in style if we have an override

		TextElement oldStyle = this.style;
		// The style is applied to both the popup entry and the group, and the item commands are
		// put on the screen. The style in place before is returned.
		popupList.applyStyle(style);
		applyStyle(style);

		Display2 display = getScreen();
		if (display != null)
			display.addItemCommands(this);

		return oldStyle;
	}

	public void setStyle(TextElement style, boolean focus)
	{
		super.setStyle(style, focus);

		// Keeps the popup entry's style in step with the group's.
		if (popup && popupList != null)
			popupList.applyStyle(style);

		if (popup && popupList.icon == null)
		{
		}

		// Adds the commands that fit the type; POPUP and IMPLICIT groups get none here.
		if (choiceType == Choice.MULTIPLE)
		{
			addCommand(markCommand);
			addCommand(unmarkCommand);
		}
		else if (choiceType == Choice.EXCLUSIVE)
			addCommand(SelectionList.SELECT_COMMAND);

		// Reset on every focus, so commands reach commandAction first. A listener set since is
		// kept as choiceListener, which gets the commands not handled here.
		if (commandListener != null && commandListener != this)
			choiceListener = commandListener;
		commandListener = this;
	}

	public void commandAction(Command c, BaseItem2 i)
	{
		// The shared select command, markCommand and the group's own select command all select the
		// focused entry.
		if (c == SelectionList.SELECT_COMMAND || c == markCommand || c == selectCommand)
		{
			if (focusedIndex != -1)	// avoid calling for empty selections
			{
				setItemSelected(focusedIndex, true);
				if (choiceType != Choice.IMPLICIT && (!popup || popupOpen))
				{
					Display2 screen = getScreen();
					if (screen instanceof Form2)
						focus();
				}

				// For popups the same command toggles between the full list and the single entry
				// and asks for a repaint.
				if (popup)
				{
					if (popupOpen)
						closePopup();
					else
						openPopup();
					requestRepaint();
				}
			}
			else if (popup && popupOpen)
				closePopup();
		}
		else if (c == unmarkCommand)
		{
			if (focusedIndex != -1)
			{
				// Unmarking only has an effect for multiple groups, since setItemSelected ignores
				// false for single groups.
				setItemSelected(focusedIndex, false);
				if (choiceType != Choice.IMPLICIT && (!popup || popupOpen))
				{
					Display2 screen = getScreen();
					if (screen instanceof Form2)
						focus();
				}
			}
		}
		else if (choiceListener != null)
			choiceListener.commandAction(c, i);
	}

	public void setChoiceListener(CommandListener2 cl)
	{
		choiceListener = cl;
	}
}
