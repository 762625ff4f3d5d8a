/*
 * Full-screen list built on one ChoiceGroup that holds all the items and takes focus as the active
 * container. Commands follow the item count: adding the first item attaches either the default
 * select command, for implicit lists, or the group's item commands, and clearList detaches them
 * again. removeCommand and setDefaultCommand keep defaultCommand in step, so a removed command is
 * not added back.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class SelectionList extends Display2 {
	
	// Select command shown for implicit lists that have items.
	public static final Command SELECT_COMMAND = new Command("Select", Command.ITEM, 3);
	
	
	private Command defaultCommand = SELECT_COMMAND;
	private ChoiceGroup listCore;
	private int listType;


	public SelectionList(String title, int listType, TextElement style) {
		// Chains to the array constructor with no items.
		this(title, listType, new String[0], new Image[0], style);
	}
	
	
	public SelectionList(String title, int listType, String[] texts, Image[] images, TextElement style) {
		this(title, listType, ChoiceGroup.createItems(texts, images, listType, style), style);
	}
	
	
	public SelectionList(String title, int listType, ChoiceItem[] items, TextElement style) {
		super(title, style, false);
		this.listType = listType;
		listCore = new ChoiceGroup(null, this.listType, items, style, true);
		
		// Lists are always scrollable
		listCore.scrollable = true;
		
		// The list core must always be updated
		listCore.screen = this;
		listCore.attached = true;
		this.activeContainer = listCore;
	}
	
	
	public int getSelectedIndex() {
		return listCore.getSelectedIndex();
	}
	
	
	public int appendItem(String text, Image image, TextElement element) {
		ChoiceItem item = new ChoiceItem(text, image, listType, element);
		return addItem(item);
	}
	
	
	public int addItem(ChoiceItem item) {
		int selIndex = listCore.append(item);
		// An append index of 0 means the list was empty, so commands are added only once, with the
		// first item.
		if (selIndex == 0) {
			if (listType == Choice.IMPLICIT && this.defaultCommand != null) {
				this.addCommand(defaultCommand);
			} else {
				this.addItemCommands(listCore);
			}
		}
		return selIndex;
	}

	
	public void clearList() {
		listCore.reset();
		if (listType == Choice.IMPLICIT && this.defaultCommand != null) {
			super.removeCommand(defaultCommand);
		} else {
			removeItemCommands(listCore);
		}
	}
	
	public int size() {
		return this.activeContainer.count();
	}
	
	public void setSelected(int itemIndex, boolean selected) {
		listCore.setItemSelected(itemIndex, selected);
	}
	
	public void removeCommand(Command command) {
		if (command == this.defaultCommand) {
			// Forgetting the default keeps addItem and clearList from adding or removing it again
			// later.
			this.defaultCommand = null;
		}
		super.removeCommand(command);
	}
	
	
	public void setDefaultCommand(Command c) {
		// Other list types ignore the call. If the list has no items yet, the command is stored
		// and addItem adds it when the first item arrives.
		if (listType == Choice.IMPLICIT) {
			if (defaultCommand != null)
				super.removeCommand(defaultCommand);
			defaultCommand = c;
			// Add immediately if the list already has items
			if (listCore.count() > 0) {
				this.addCommand(c);
			}
			listCore.setSelectCommand(c);
		}
	}


	public String getTypeName() {
		return "list";
	}


	public void sizeChanged(int nWidth, int nHeight) {
		// Only on a 220 by 176 screen with more than three items is the first item selected and
		// made current before the base class handles the size change.
		if (getWidth() == 220 && super.screenHeight == 176) {
			if (size() > 3) {
				setSelected(0, true);
				setCurrentIndex(0);
			}
		}
		super.sizeChanged(nWidth, nHeight);
	}
}
