/*
 * Holds a screen's items in a doubly linked list, lays them out, paints them with a soft-key bar
 * and scroll indicators, and routes keys and commands. Row items (inRows) scroll by scrollOffset
 * inside a band that starts at firstRow. Other items are drawn where layout placed them, and items
 * from rowsStart to lastItem are stacked at the bottom above the soft-key bar. ensureVisible
 * computes the positions and the band (viewTop, viewBottom), which paint, isVisible, navigation
 * and the scroll helpers then read. buildCommands merges the commands of the focused item, the
 * listener and the screen into visibleCommands and picks the soft keys. handleKey offers a key to
 * the focused item, then to the soft keys, extra handlers, digit shortcuts and finally navigation,
 * while colors, fonts, shared commands, the overlay list and the symbol picker are static and
 * shared by every screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FormScreen extends InfoScreen implements CommandListener{
	/**
	 * True until the first screen built with a listener creates the five shared commands in its
	 * constructor; after that it stays false for every later screen.
	 */
	private static boolean commandsInitialized=true;
	/**
	 * Head of the chain that digit keys index by walking next links; it is used only once
	 * keyItemsSet is true.
	 */
	private Item keyItems;
	private boolean keyItemsSet=false;
	/**
	 * While true, clearCommands does nothing, so the soft keys and visibleCommands survive while a
	 * popup or the symbol picker is being filled.
	 */
	private boolean batchingUpdates=false;
	/**
	 * Number of items currently linked; addItem refuses new items once this reaches 500.
	 */
	public int itemCount=0;
	/**
	 * Item that gets keys first and whose commands feed the soft keys.
	 */
	public Item focusedItem;
	/**
	 * Position where the next navigation search starts; it may rest on a non-focusable row item
	 * while focus stays elsewhere.
	 */
	public Item cursorItem;
	public Item firstItem;
	public Item lastItem;
	public Item headerItem;
	public Object tag;
	public CommandListener listener;
	public static int fontHeight;
	/**
	 * First inRows item; its itemY becomes viewTop, the top of the scrolling band.
	 */
	public Item firstRow;
	/**
	 * First non-row item of type 1 that was added; it and everything after it form the bottom
	 * block, and its itemY less 1 becomes viewBottom.
	 */
	public Item rowsStart;
	/**
	 * Set true by invalidateLayout and clearCommands; ensureVisible recomputes positions only
	 * while it is true.
	 */
	public boolean layoutValid=true;
	/**
	 * Whether the rows are taller than the band; ensureVisible decides it, and the width is
	 * narrowed by scrollbarWidth while it holds.
	 */
	public boolean scrollable=false;
	public boolean scrollEnabled=true;
	public boolean scrollbarReserved=false;
	/**
	 * Read once by initialize during construction: 0 adds the header image item, 1 or 2 a title
	 * item. The choice follows DEFAULT_MENU_MODE as it stood when the screen was created.
	 */
	public int menuMode=DEFAULT_MENU_MODE;
	public static short DEFAULT_MENU_MODE=0;
	private static String DEFAULT_TITLE="E-Mail";
	private static String defaultTitle=DEFAULT_TITLE;
	public static short DEFAULT_SPACING=2;
	public static boolean scrollArrowActive=false;
	public static int arrowSize=8;
	public static int arrowHeight=5;
	public static short DEFAULT_SCROLLBAR_SIDE=0;
	/**
	 * 0 draws scroll arrows and 1 a scrollbar; scrollbarWidth reserves arrowSize plus 2 (10 by
	 * default) or 7 pixels for them, and any other value reserves none.
	 */
	public int scrollbarSide=DEFAULT_SCROLLBAR_SIDE;
	/**
	 * Top and bottom of the row band in screen coordinates, rebuilt by every layout run; with no
	 * rows the band ends as 0 to 0.
	 */
	public int viewTop=-1;
	public int viewBottom=0;
	/**
	 * Pixels by which the rows are shifted up; a row item's screen y is itemY minus this.
	 */
	public int scrollOffset=0;
	public boolean hasMoreBelow;
	public boolean scrollChanged=false;
	public boolean wrapAround=false;
	public boolean centerLayout=true;
	public boolean centerVertically=false;
	public boolean centerHorizontally=false;
	/**
	 * Image drawn centered behind the items, or -1 for none; initialize copies the static
	 * defaultImage here.
	 */
	public int centerImageIndex=-1;
	public int centerImageOffset=0;
	/**
	 * Copied from highlightTextColor when the screen is built; the soft-key labels are drawn in
	 * it.
	 */
	public int highlightColor=highlightTextColor;
	/**
	 * The screen's own commands in the order set by addCommand; they follow the item and listener
	 * commands in the menu.
	 */
	private Vector commands;
	private Command defaultCommand;
	/**
	 * Priority given to the next Command made by the add*Command helpers; it starts at 1 per
	 * screen and rises by one per command.
	 */
	private int commandPriority;
	/**
	 * Command menu screen opened by handleKey; while it is non-null, executeCommand switches back
	 * to this screen first.
	 */
	private FormScreen popup;
	/**
	 * Commands offered in the menu, rebuilt by buildCommands; null means the soft keys must be
	 * recomputed. Entries in the popup store their index into this vector.
	 */
	private Vector visibleCommands;
	/**
	 * Command run by key -5 while the alternate command is off.
	 */
	private Command primaryCommand;
	/**
	 * How far buildCommands looks for primaryCommand: 1 (POLICY_FALLBACK) also accepts the
	 * listener's first command, 2 (POLICY_PRIMARY) also the screen's first command.
	 */
	private short primaryPolicy=POLICY_PRIMARY;
	public static short POLICY_PRIMARY=2;
	public static short POLICY_FALLBACK=1;
	private Command leftSoftKey;
	private Command rightSoftKey;
	private boolean commandsBuilt;
	/**
	 * While altEnabled is set, key -5 runs this instead of primaryCommand. Key -1043 acts only
	 * when this is non-null.
	 */
	private Command altCommand;
	private boolean altEnabled=false;
	private boolean altDefaultShown=false;
	private boolean needsDefaultAction;
	/**
	 * 0 means no timeout; otherwise it is a delay in ms until the first tick, and an absolute time
	 * after that tick.
	 */
	private long timeoutMillis;
	/**
	 * True until tick turns timeoutMillis into a deadline; setTimeout sets it again.
	 */
	private boolean timerStarting=true;
	/**
	 * While true, the keys -1 to -4 move neither the cursor nor the focus.
	 */
	private boolean navigationLocked=false;
	/**
	 * Extra items asked in turn to handle a key that nothing else used; null for none.
	 */
	private Item[] keyHandlers=null;
	/**
	 * Fixed size used by getWidth2, getHeight2 and paint in place of the display size; -1 means
	 * not fixed.
	 */
	private int fixedWidth=-1;
	private int fixedHeight=-1;
	public boolean inverted=false;
	public boolean drawOverlays=true;
	/**
	 * Shared list of overlay items painted on top of every non-windowed screen; it links through
	 * the items' own next and prev fields.
	 */
	private static Item overlayHead=null;
	private static Item overlayTail=null;
	/**
	 * Set once FormItem.initStatics has run, so that call happens only for the first screen built
	 * with a listener.
	 */
	private static boolean helperReady;
	/**
	 * Set by initResources; later calls skip their work unless forced.
	 */
	private static boolean fontsLoaded;
	private static int defaultImage;
	private static int headerImage =-1;
	/**
	 * Default marker that truncateText puts where it cuts the text.
	 */
	private static String ellipsis = "...";
	/**
	 * When true, truncateText keeps a tail of the text after the marker.
	 */
	private static boolean truncateFromEnd;
	private static boolean fullscreen=false;
	public static Command menuCommand;
	public static Command backCommand;
	public static Command closeCommand;
	public static Command itemCommand;
	public static Command dismissCommand;
	public static Command selectCommand;
	public static Command optionsCommand;
	public static Command secondaryCommand;
	public static Command defaultSelectCommand;
	public static Command yesCommand;
	public static Command noCommand;
	public static Command okCommand;
	public static Command retryCommand;
	public static Command timeoutCommand;
	/**
	 * When set, handleCommand keeps the popup reference for one call; handleCommand clears the
	 * flag every time.
	 */
	public static boolean suppressClose=false;
	public static int foreColor=0x000000;
	public static int backColor=0xFFFFFF;
	public static int separatorColor=0xFFFFFF;
	public static int shadowColor=0x000000;
	public static int commandColor=0xE0E0E0;
	public static int commandTextColor=0x000000;
	public static int focusColor=0xFFFFFF;
	public static int dividerColor=0xA5A5A5;
	public static int overlayColor=0xFFFFFF;
	public static int invertedColor=0xFFFFFF;
	public static int scrollOutlineColor=0x333333;
	public static int accentColor=0x000080;
	public static int softKeyBackColor=0xE0E0E0;
	public static int selectionColor=0x000080;
	public static int selectionTextColor=0xE0E0E0;
	public static int scrollThumbColor=0x2020FF;
	public static int scrollThumbBorderColor=0x808080;
	public static int pressedColor=0x808080;
	public static int pressedTextColor=0x000000;
	/**
	 * Takes backColor's value when the class loads; later changes to backColor do not follow, and
	 * only setColors changes it.
	 */
	public static int highlightBackColor=backColor;
	public static int highlightTextColor=0x000000;
	public static int labelBackColor=0xE0E0E0;
	public static int dimColor=0x2020A0;
	public static int labelLineColor=0xA5A5A5;
	public static int scrollFocusColor=0;
	public static int scrollPressColor=0xA5A5A5;
	public static Font smallFont;
	public static Font labelFont;
	public static Font headerFont;
	public static Font itemFont;
	public static Font subtitleFont;
	public static Font hintFont;
	public static Font emphasisFont;
	public int rowsHeight=0;
	public long lastInputTime=0L;
	public boolean defaultCommandFirst=false;
	/**
	 * Monitor that paint holds for its whole body.
	 */
	public final Object lock=new Object();
	public boolean paintDisabled=false;
	public boolean noSoftKeys=false;
	/**
	 * Marks a command popup; buildCommands then also puts a lone first command on the left soft
	 * key.
	 */
	public boolean isPopup=false;
	/**
	 * The single symbol picker; it is null while hidden.
	 */
	private static FormScreen symbolOverlay;
	public FormScreen parentScreen;
	public FormItem ownerItem;
	public static char[] symbolSetA=null;
	public static char[] symbolSetB=null;
	public static char[] symbolSetC=null;
	/**
	 * Symbol set 3 for showSymbolOverlay; sets 0 to 2 are the three arrays above.
	 */
	public static char[] punctuationSymbols={'.', ',', '-', '!', '?', '@', '~', ':', '_', '\\', '/', '&', '"', '\'', ';', '^', '|',
			'\u00A7', '(', ')', '<', '{', '}', '>', '[', ']', '=', '\u20AC', '$', '\u00A3', '\u00A4', '%', '\u00A5',
			'*', '+', '#'};
	/**
	 * Area that showSymbolOverlay divides into cells; it becomes 170 by 160 on the open form
	 * factor.
	 */
	private static int overlayWidth=160;
	private static int overlayHeight=170;
	public static int highlightStrokeColor=0xFF8C00;
	
	/**
	 * Does no setup: initialize is not run, so the command vector and the listener stay null.
	 */
	public FormScreen(){
		
	}
	
	/**
	 * Creates the five shared commands on the first call, loads fonts and FormItem statics if that
	 * has not been done yet, then runs initialize.
	 */
	public FormScreen(CommandListener commandlistener)
	{
		if(commandsInitialized)
		{
		    backCommand = new Command(Strings.get(40), Command.OK, 1);
		    selectCommand = new Command(Strings.get(34), Command.STOP, 9);
		    closeCommand = new Command(Strings.get(33), Command.BACK, 1);
		    dismissCommand = new Command(Strings.get(36), Command.OK, 1);
		    itemCommand = new Command(Strings.get(35), Command.STOP, 14);
		    commandsInitialized = false;
		}
		if(!fontsLoaded)
		    initResources(false);
		if(!helperReady)
	    {
		    FormItem.initStatics();
		    helperReady = true;
	    }
		initialize(commandlistener);
	}
	
	/**
	 * Stores the listener, shows the default image, adds a header image or title item depending on
	 * menuMode, and starts an empty command list at priority 1. The item goes in before the
	 * command vector exists, which works because appendItem only resets soft-key fields.
	 */
	private void initialize(CommandListener commandlistener)
	{
		listener = commandlistener;
		centerImageIndex = defaultImage;
		if(menuMode == 0)
	    {
		    if(headerImage != -1)
	        {
			    headerItem = FormItem.createImageItem(this, headerImage, null, false);
			    appendItem(headerItem);
		    }
	    } else
		    if(menuMode == 1 || menuMode == 2)
			    appendItem(FormItem.createTitleItem(this, defaultTitle));
	    commands = new Vector();
	    commandPriority = 1;
	}
	
	/**
	 * A fixed height wins over the display height.
	 */
	public final int getHeight2()
	{
		if(fixedHeight != -1)
			return fixedHeight;
		return super.getHeight2();
	}
	
	/**
	 * Turning central layout on clears the two separate centering modes; turning it off leaves
	 * them as they are.
	 */
	public final void setCenterLayout(boolean flag)
	{
		centerLayout = flag;
		if(centerLayout)
		{
			centerVertically = false;
			centerHorizontally = false;
		}
	}
	
	/**
	 * Enables digit shortcuts; a digit selects an item by counting next links from firstitem.
	 */
	public final void setKeyItems(Item firstitem)
	{
		keyItems = firstitem;
		keyItemsSet = true;
	}
	
	/**
	 * Forgets every item pointer and sets the count to 0 without unlinking the items, and removes
	 * the center image; headerItem, overlays and commands are untouched.
	 */
	public final void clear()
	{
		centerImageIndex = -1;
		firstRow = null;
		rowsStart = null;
		cursorItem = null;
		focusedItem = null;
		lastItem = null;
		firstItem = null;
		itemCount = 0;
	}
	
	public final void clearImage()
	{
		centerImageIndex = -1;
	}
	
	/**
	 * A null array is ignored; each item goes through addItem with the same flag.
	 */
	public final void addItems(Item aitem[], boolean flag)
	{
		if(aitem == null)
			return;
		for(int i = 0; i < aitem.length; i++)
			addItem(aitem[i], flag);
	}
	
	public final void appendItem(Item item)
	{
		addItem(item, true);
	}
	
	/**
	 * Links item in by kind: row items go before the bottom block, and everything else goes to the
	 * tail. It also updates the cursor, the region pointers, the timer and, with flag, focus and
	 * layout.
	 */
	public final void addItem(Item item, boolean flag)
	{
		// At 500 items the new item is dropped silently; hasRoomFor and trimRows let callers make
		// room first.
		if(itemCount >= 500)
			return;
		// The cursor starts on the first row item or focusable item that is added.
		if(cursorItem == null && (item.inRows || item.focusable))
			cursorItem = item;
		// The first non-row item of type 1 starts the bottom block; otherwise the first row item
		// becomes firstRow, so one item never takes both roles.
		if(rowsStart == null && !item.inRows && item.type == 1)
			rowsStart = item;
		else
		if(firstRow == null && item.inRows)
			firstRow = item;
		// In an empty list the item is both head and tail.
		if(lastItem == null)
		{
			lastItem = item;
			firstItem = item;
		} else
		if(item.inRows && rowsStart != null)
		{
			// row items go in front of the trailing non-row block
			Item item1;
			// When rowsStart is the head, the row item becomes the new head; otherwise it is
			// linked between rowsStart's predecessor and rowsStart. Example: list A, R1, B with B
			// as rowsStart gets R2 between R1 and B.
			if((item1 = rowsStart.prev) == null)
			{
				item.next = firstItem;
				firstItem.prev = item;
				firstItem = item;
			} else
			{
				item1.next = item;
				item.prev = item1;
				item.next = rowsStart;
				rowsStart.prev = item;
			}
		} else
		{
			// A non-row item added after the bottom block has started joins that block.
			lastItem.next = item;
			item.prev = lastItem;
			lastItem = item;
		}
		itemCount++;
		// An item with a timer restarts the screen timer when its delay is shorter than the
		// running interval or no interval is set, so the shortest delay wins.
		if(item.hasTimer && (item.timerDelay < timerInterval || timerInterval <= 0))
			startTimer(item.timerDelay);
		// With flag false, focus and the layout flag are left as they are.
		if(flag)
		{
			// The first focusable item takes focus, and the soft keys are rebuilt for it.
			if(focusedItem == null && item.focusable)
			{
				focusedItem = item;
				clearCommands();
			}
			invalidateLayout(item);
		}
	}
	
	/**
	 * Walks index steps from firstItem; an index past the end, or a negative one, returns null and
	 * changes nothing. Example: index 2 in A, B, C replaces C.
	 */
	public final Item replaceItemAt(int index, Item item)
	{
		int i = 0;
		Item item1;
		for(item1 = firstItem; i != index && item1 != null; item1 = item1.next)
			i++;

		if(item1 == null)
			return null;
		else
			return replaceItem(item1, item);
	}
	
	/**
	 * Puts item1 in item's place and returns the displaced item. When item is rowsStart or firstRow,
	 * the pointer moves to item1 if item1 keeps the matching inRows kind, otherwise to what follows,
	 * as removeItem does. When item is just before one of them, it moves to item1 only when item1
	 * takes the matching kind.
	 */
	public final Item replaceItem(Item item, Item item1)
	{
		item1.prev = item.prev;
		item1.next = item.next;
		if(item.prev != null)
			item.prev.next = item1;
		if(item.next != null)
			item.next.prev = item1;
		if(item == firstItem)
			firstItem = item1;
		if(item == lastItem)
			lastItem = item1;
		if(item == rowsStart)
			rowsStart = item1.inRows ? item1.next : item1;
		if(item == firstRow)
			firstRow = item1.inRows ? item1 : item1.next != null && item1.next.inRows ? item1.next : null;
		// item.next still holds the old neighbour, which is now item1.next as well.
		if(item.next != null)
		{
			if(item.next == rowsStart && !item1.inRows)
				rowsStart = item1;
			if(item.next == firstRow && item1.inRows)
				firstRow = item1;
		}
		return item;
	}
	
	/**
	 * Unlinks item from the list and from its left/right group, moving every pointer that named it
	 * to a neighbour. The item must be in this list, because itemCount drops by one whatever it
	 * is.
	 */
	public final void removeItem(Item item)
	{
		// Neighbour whose layout is refreshed afterwards: the previous item if there is one, else
		// the next, else firstItem.
		Item item1 = null;
		if(item.next != null)
		{
			item.next.prev = item.prev;
			item1 = item.next;
		}
		if(item.prev != null)
		{
			item.prev.next = item.next;
			item1 = item.prev;
		}
		if(rowsStart == item)
			rowsStart = item.next;
		if(firstItem == item)
			firstItem = item.next;
		if(firstRow == item)
			if(item.next != null && item.next.inRows)
				firstRow = item.next;
			else
				firstRow = null;
		if(lastItem == item)
			lastItem = item.prev;
		// Cursor and focus move forward when they can and backward otherwise, so they can land on
		// a non-focusable item.
		if(cursorItem == item)
			if(item.next != null)
				cursorItem = item.next;
			else
				cursorItem = item.prev;
		if(focusedItem == item)
			if(item.next != null)
				focusedItem = item.next;
			else
				focusedItem = item.prev;
		item.next = null;
		item.prev = null;
		itemCount--;
		// Joins the item's group neighbours so the group skips it.
		Item item2 = item.leftLink;
		Item item3 = item.rightLink;
		if(item2 != null)
			item2.rightLink = item3;
		if(item3 != null)
			item3.leftLink = item2;
		item.leftLink = null;
		item.rightLink = null;
		// After the last item is removed, item1 and firstItem are both null and nothing is
		// refreshed.
		if(item1 == null)
			item1 = firstItem;
		if(item1 != null)
		{
			invalidateLayout(item1);
			updateItem(item1, false);
		}
	}
	
	/**
	 * True when i more items stay within the 500 limit. Example: with 498 items, 2 fit and 3 do
	 * not.
	 */
	public final boolean hasRoomFor(int i)
	{
		if(itemCount + i <= 500)
			return true;
		else
			return false;
	}
	
	// Drops whole rows from the top so that i more items fit under the 500 item limit
	public final void trimRows(int i)
	{
		// Nothing happens without row items.
		if(firstRow == null)
			return;
		// Number of items that must go. Example: 499 items and i = 3 give 2.
		int j = itemCount + i - 500;
		// k sums the heights of the finished rows being dropped and k1 holds the tallest item of
		// the current row; the scroll offset later shrinks by k.
		Item item = firstRow;
		int k = 0;
		int k1 = 0;
		int l;
		for(l = 0; l < j; l++)
		{
			int i1;
			if((i1 = item.getHeight()) > k1 || item.newLine)
				k1 = i1;
			if(item.rowBreak || item.newLine)
			{
				k += k1;
				k1 = 0;
			}
			// Running out of row items drops every row counted so far.
			if((item = item.next) == null || !item.inRows)
			{
				itemCount -= l + 1;
				shiftFirstRow(item, k);
				return;
			}
		}

		// Once enough items are counted, dropping continues to the item that ends the current row,
		// so only whole rows go.
		do
		{
			int j1;
			if(item.rowBreak || item.newLine)
				break;
			if((j1 = item.getHeight()) > k1)
				k1 = j1;
			item = item.next;
			l++;
			if(item == null || !item.inRows)
			{
				itemCount -= l;
				shiftFirstRow(item, k);
				return;
			}
		} while(true);
		// A rowBreak item belongs to the dropped row, so it goes too and its row height is
		// counted; a newLine item stays and becomes the new first row.
		if(item.rowBreak)
		{
			k += k1;
			item = item.next;
			l++;
			if(item == null || !item.inRows)
			{
				itemCount -= l;
				shiftFirstRow(item, k);
				return;
			}
		}
		itemCount -= l;
		shiftFirstRow(item, k);
	}
	
	/**
	 * Relinks firstRow's predecessor to item, makes item the first row, and scrolls up by the
	 * dropped height i, never below 0. Example: scrollOffset 100 with i 40 gives 60, and with i
	 * 150 gives 0. The dropped items are bypassed, not unlinked.
	 */
	private void shiftFirstRow(Item item, int i)
	{
		if(firstItem == firstRow)
			firstItem = item;
		Item item1;
		if((item1 = firstRow.prev) != null)
			item1.next = item;
		item.prev = item1;
		firstRow = item;
		if(i < scrollOffset)
			scrollOffset -= i;
		else
			scrollOffset = 0;
		invalidateLayout(firstItem);
	}
	
	/**
	 * A null item only clears focus after calling onExit, and a non-focusable item is ignored.
	 * Otherwise focus and cursor move, both items are told with code -2, and moveCursorTo scrolls
	 * to the item.
	 */
	public final void focusItem(Item item)
	{
		if(item == null)
		{
			if(focusedItem != null)
				focusedItem.onExit(-2);
			focusedItem = null;
			return;
		}
		if(item.focusable)
		{
			if(focusedItem != null)
				focusedItem.onExit(-2);
			focusedItem = item;
			cursorItem = item;
			item.onEnter(-2);
			moveCursorTo(focusedItem);
		}
	}
	
	/**
	 * Sets the cursor, focuses the item if it can take focus, runs layout and scrolls a row item
	 * into the band.
	 */
	public final void moveCursorTo(Item item)
	{
		if(item != null)
		{
			cursorItem = item;
			if(item.focusable)
				focusedItem = item;
			// If this layout changes whether the rows scroll, every flow item is reset and laid
			// out again, because the usable width has changed; the retry uses the width i computed
			// before the change.
			boolean flag = scrollable;
			int i = 0;
			if(scrollable)
				i = scrollbarWidth() + 2;
			ensureVisible(getWidth2() - i, getHeight2());
			if(flag != scrollable)
			{
				resetItems();
				ensureVisible(getWidth2() - i, getHeight2());
			}
			// Only row items move with scrollOffset.
			if(item.inRows)
				ensureVisibleRange(item.itemY, item.itemY + item.getHeight());
		}
	}
	
	/**
	 * Height of the soft-key bar: the font height plus 3, but at least 18. Example: a 12-pixel
	 * font gives 18 and a 20-pixel font gives 23.
	 */
	private int rowHeight(Font font)
	{
		return Math.max(font.getHeight() + 3, 18);
	}
	
	public final void setCenterImage(int i, int j)
	{
		centerImageIndex = i;
		centerImageOffset = j;
	}
	
	/**
	 * i is in ms, and 0 turns the timeout off. The next tick turns the value into a deadline, and
	 * a 500 ms timer is started.
	 */
	public final void setTimeout(int i)
	{
		timerStarting = true;
		timeoutMillis = i;
		if(i != 0)
			startTimer(500);
	}
	
	/**
	 * Appends at the end (position 99).
	 */
	public final Command addCommand(Command command)
	{
		return addCommand(command, 99);
	}
	
	/**
	 * i is a position, and 99 or more appends. A position beyond the end pads the gap with nulls.
	 * Example: with 2 commands and i = 5 the vector becomes a, b, null, null, null, command. Any
	 * change drops the soft keys so they are rebuilt.
	 */
	public final Command addCommand(Command command, int i)
	{
		if(i >= commands.size())
		{
			if(i < 99 && i > commands.size())
			{
				commands.setSize(i);
				commands.insertElementAt(command, i);
			} else
			{
				commands.addElement(command);
			}
			
		} else
		{
			commands.insertElementAt(command, i);
		}
		clearCommands();
		return command;
	}
	
	/**
	 * The default command goes on the right soft key unless the focused item has a secondary
	 * command.
	 */
	public final Command setDefaultCommand(Command command)
	{
		defaultCommand = command;
		clearCommands();
		return command;
	}
	
	/**
	 * The add*Command helpers only create a Command with the next priority and do not put it in
	 * the list, so pass the result to addCommand or setDefaultCommand. The types used are 1
	 * SCREEN, 8 ITEM and 2 BACK.
	 */
	public final Command addTextCommand(String s)
	{
		return newCommand(s, 1);
	}
	
	public final Command addIdCommand(int i)
	{
		return newIdCommand(i, 1);
	}
	
	public final Command addSecondaryCommand(String s)
	{
		return newCommand(s, 8);
	}
	
	/**
	 * The long label, when not empty, is what the command popup shows.
	 */
	public final Command addLongTextCommand(String s, String s1)
	{
		return newLongCommand(s, s1, 8);
	}
	
	public final Command addSecondaryIdCommand(int i)
	{
		return newIdCommand(i, 8);
	}
	
	public final Command addPrimaryIdCommand(int i)
	{
		return newIdCommand(i, 2);
	}
	
	/**
	 * Draws under lock: an optional window frame, the background and center image, then the items,
	 * the soft-key bar, scroll arrows or bar, and the shared overlays. Nothing is drawn while
	 * paintDisabled is set.
	 */
	public final void paint(Graphics g)
	{
		if(paintDisabled)
			return;
		synchronized(lock)
		{
			// A windowed screen draws a one-pixel frame and then paints in window coordinates.
			if(windowed)
			{
				setForegroundColor(g);
				g.drawRect(windowX - 1, windowY - 1, windowWidth + 1, windowHeight + 1);
				g.setClip(windowX, windowY, windowWidth, windowHeight);
				g.translate(windowX, windowY);
			}
			int j;
			int i;
			// Both fixed sizes must be set to replace the clip size.
			if(fixedWidth != -1 && fixedHeight != -1)
			{
				j = fixedWidth;
				i = fixedHeight;
			} else
			{
				j = g.getClipWidth();
				i = g.getClipHeight();
			}
			int k = j;
			g.setClip(0, 0, j, i);
			setBackgroundColor(g);
			if(windowed)
			{
				g.fillRect(0, 0, windowWidth, windowHeight);
			} else
			{
				g.setClip(0, 0, j, i);
				g.fillRect(0, 0, j, i);
			}
			setForegroundColor(g);
			// Anchor 3 is HCENTER|VCENTER, so the image is centered and then moved down by
			// centerImageOffset.
			if(centerImageIndex != -1)
				g.drawImage(StringUtil.loadImage(centerImageIndex), j / 2, (i / 2) + centerImageOffset, 3);
			// With no items the soft keys are not drawn either.
			if(itemCount <= 0)
				return;
			boolean flag = scrollable;
			// k is the width left to the items: 7 less for the bar, arrowSize plus 2 less for the
			// arrows. Example: 240 pixels wide with arrows gives 230.
			if(scrollbarSide == 1)
			{
				if(scrollable)
					k = (j - 5) - 2;
				else
					k = j;
			} else
			if(scrollbarSide == 0)
				if(scrollable)
					k = (j - arrowSize) - 2;
				else
					k = j;
			int l = -1;
			int i1 = -1;
			// If the layout flipped scrollable, the width has changed, so the items are reset and
			// laid out again with the new width.
			if(ensureVisible(k, i) && scrollable != flag)
			{
				resetItems();
				if(scrollbarSide == 1)
				{
					if(scrollable)
						k = (j - 5) - 2;
					else
						k = j;
				} else
				if(scrollbarSide == 0)
					if(scrollable)
						k = (j - arrowSize) - 2;
					else
						k = j;
				ensureVisible(k, i);
			}
			Item item = firstItem;
			int j1 = 0;
			do
			{
				if(item == null)
					break;
				boolean flag1;
				// l and i1 track the top of the first row and the bottom of the latest row on
				// screen, including rows out of view; they size the scrollbar.
				if(flag1 = item.inRows)
				{
					if(l == -1)
						l = item.itemY - scrollOffset;
					i1 = (item.itemY - scrollOffset) + item.getSpan();
				}
				int i2 = item.itemX;
				int j2 = flag1 ? item.itemY - scrollOffset : item.itemY;
				// continue in a do-while jumps to the condition, which moves on to the next item.
				if(!isVisible(item, j, i))
					continue;
				// Row items are clipped to the band so they do not draw over the fixed items;
				// clipRect intersects with whatever clip the item before left.
				if(flag1)
				{
					int k1 = viewBottom - viewTop;
					g.clipRect(0, viewTop, k, k1 + 1);
				} else
				{
					g.setClip(0, 0, j, i);
				}
				g.translate(i2, j2);
				boolean flag2;
				// An item also draws as focused when the focused item is in its left/right group.
				if(!(flag2 = focusedItem == item) && (item.leftLink != null || item.rightLink != null))
					flag2 = isInGroup(item);
				int l1 = 0;
				item.paint(g, flag2, false);
				g.translate(-i2, -j2);
			} while((item = item.next) != null);
			g.setClip(0, 0, j, i);
			// The soft-key bar spans the whole screen, so a windowed screen paints it in screen
			// coordinates.
			if(windowed)
			{
				g.translate(-windowX, -windowY);
				int j3 = ScreenRenderer.getScreenWidth();
				int k3 = ScreenRenderer.getScreenHeight();
				g.setClip(0, 0, j3, k3);
				i = k3;
				j = j3;
			}
			if(!noSoftKeys)
			{
				Font font = g.getFont();
				g.setFont(labelFont);
				updateCommands(false);
				// The bar is l2 high along the bottom with a line across its top; labels use
				// anchors 4|0x20 (LEFT|BOTTOM) and 8|0x20 (RIGHT|BOTTOM).
				int l2 = rowHeight(labelFont);
				g.setColor(labelBackColor);
				g.fillRect(0, (i - l2) + 1, j, l2);
				g.setColor(labelLineColor);
				g.drawLine(0, i - l2, j, i - l2);
				g.setColor(highlightColor);
				Command command;
				if((command = leftSoftKey) != null)
					g.drawString(command.getLabel(), 1, i - 1, 4 | 0x20);
				Command command1;
				if((command1 = rightSoftKey) != null)
					g.drawString(command1.getLabel(), j - 3, i - 1, 8 | 0x20);
				g.setFont(font);
			}
			if(windowed)
			{
				g.translate(windowX, windowY);
				g.setClip(0, 0, windowWidth, windowHeight);
				j = g.getClipWidth();
				i = g.getClipHeight();
			}
			// Arrows sit at the right edge: the up arrow just below the first row's top when
			// scrolled, the down arrow above viewBottom when more rows follow.
			int i4 = (j - arrowSize) - 2;
			if(scrollbarSide == 0)
			{
				if(scrollOffset > 0)
					drawArrow(g, i4, firstRow.itemY + 2, true);
				if(hasMoreBelow)
					drawArrow(g, i4, (viewBottom - arrowSize) - 2, false);
			} else
			if(scrollable)
				drawScrollbar(g, (j - 5) - 2, viewTop, viewBottom, l, i1, scrollArrowActive);
			// Undoes every translation before the overlays are drawn.
			g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
			g.setClip(0, 0, j, i);
			if(drawOverlays && !windowed)
			{
				// negative overlay coordinates are measured from the right/bottom edge
				for(Item item1 = overlayHead; item1 != null; item1 = item1.next)
				{
					g.setColor(0xFF00);
					int k2 = item1.itemX;
					int l3 = item1.itemY;
					if(k2 < 0)
						k2 = (k2 + j) - item1.getWidth();
					if(l3 < 0)
						l3 = (l3 + i) - item1.getHeight();
					g.translate(k2, l3);
					item1.paint(g, focusedItem == item1, false);
					g.translate(-k2, -l3);
				}

			}
			return;
		}
	}
	
	/**
	 * Walks the item's leftLink chain and then its rightLink chain, looking for the focused item.
	 */
	private boolean isInGroup(Item item)
	{
		if(item == null)
			return false;
		for(Item item1 = item.leftLink; item1 != null; item1 = item1.leftLink)
			if(focusedItem == item1)
				return true;

		for(Item item2 = item.rightLink; item2 != null; item2 = item2.rightLink)
			if(focusedItem == item2)
				return true;

		return false;
	}
	
	/**
	 * A non-row item counts as visible when either its x is left of width i or its y is above
	 * height j. A row item is shifted by scrollOffset and must overlap the band. Example: itemY
	 * 100, height 20, scrollOffset 90 and band 20 to 200 give a top of 10 and a bottom of 30 > 20,
	 * so it is visible.
	 */
	public final boolean isVisible(Item item, int i, int j)
	{
		if(item == null)
			return false;
		boolean flag;
		if(!item.inRows)
		{
			if(item.itemX < i)
				flag = true;
			else
				flag = item.itemY < j;
		} else
		{
			int k = item.itemY - scrollOffset;
			flag = k + item.getHeight() > viewTop && k < viewBottom;
		}
		return flag;
	}
	
	/**
	 * Offers key i in turn to the focused item, the soft and special keys, keyHandlers, digit
	 * shortcuts and then navigation; each stage runs only if no earlier one used the key. The time
	 * is stored so handleKeyInput can ignore input that follows quickly.
	 */
	public final synchronized void handleKey(int i)
	{
		int i1 = 0;
		boolean flag = false;
		lastInputTime = System.currentTimeMillis();
		if(focusedItem != null)
			flag = focusedItem.handleKey(i);
		if(!flag)
		{
			Command command = null;
			// The soft keys are rebuilt for every key so they match the current focus.
			updateCommands(true);
			// -6 and -7 select the left and right soft key, -5 the alternate or primary command,
			// -1043 the menu or default command when an alternate command exists, and -1340 the
			// default command.
			if(i == -6)
				command = leftSoftKey;
			else
			if(i == -7)
				command = rightSoftKey;
			else
			if(i == -5)
			{
				if(altEnabled)
					command = altCommand;
				else
				{
					if(visibleCommands == null)
						updateCommands(true);
					if(visibleCommands.size() > 0 && primaryCommand != null)
						command = primaryCommand;
				}
			} else
			if(i == -1043)
			{
				if(altCommand != null)
				{
					command = menuCommand;
					if(defaultCommandFirst)
						command = defaultCommand;
				}
			} else
			if(i == -1340)
				command = defaultCommand;
			if(command != null)
			{
				flag = true;
				// The menu command opens a popup that lists visibleCommands instead of running; on
				// a windowed screen it runs like any other command.
				if(command == menuCommand && visibleCommands.size() > 0 && !windowed)
				{
					// open the command list as a popup screen
					popup = new FormScreen(this);
					popup.isPopup = true;
					popup.setCenterLayout(false);
					popup.wrapAround = true;
					popup.appendItem(FormItem.createHeaderItem(popup, menuCommand.getLabel(), 1));
					// batchingUpdates keeps clearCommands on this screen from dropping
					// visibleCommands while the popup is filled from it.
					batchingUpdates = true;
					// A forced rebuild, so the list matches the current focus.
					buildCommands(true, 1);
					// In the popup, backCommand picks the focused entry and closeCommand leaves;
					// handleCommand tells the two apart.
					popup.addCommand(backCommand);
					popup.setDefaultCommand(closeCommand);
					for(int j1 = 0; j1 < visibleCommands.size(); j1++)
					{
						Command command3 = commandAt(visibleCommands, j1);
						Object obj = null;
						String s;
						if(StringUtil.isEmpty(s = command3.getLongLabel()))
							s = command3.getLabel();
						// Each entry's tag holds its index into visibleCommands, which
						// handleCommand parses back.
						FormItem function;
						((Item) (function = FormItem.createMenuItem(popup, s))).tagValue = String.valueOf(j1);
						popup.appendItem(((Item) (function)));
					}

					AppBase.current.switchTo(popup, AppBase.current);
					batchingUpdates = false;
				} else
				{
					executeCommand(command);
				}
			}
		}
		// keyHandlers are tried in order until one returns true.
		if(!flag && keyHandlers != null)
		{
			for(int j = 0; j < keyHandlers.length && !(flag = keyHandlers[j].handleKey(i)); j++)
				;
		}
		// number keys (or the matching top letter row) pick an entry of keyItems directly
		if(!flag && (i == 48 || i == 49 || i == 50 || i == 51 || i == 52 || i == 53 || i == 54 || i == 55 || i == 56 || i == 57 || AppContext.openFormFactor && (i == 113 || i == 119 || i == 101 || i == 114 || i == 116 || i == 121 || i == 117 || i == 105 || i == 111 || i == 112)) && keyItemsSet)
		{
			// On the open form factor, letters are mapped to digits first.
			if(AppContext.openFormFactor)
				i = mapDigitKey(i);
			flag = true;
			Item item = keyItems;
			// '1' picks the first item, '9' the ninth and '0' the tenth; if the chain is shorter,
			// focus becomes null. The left soft key's command then goes to the listener with that
			// item, and focus changes without onEnter or onExit.
			int k = i - 49;
			if(i == 48)
				k = 9;
			int k1 = 0;
			do
			{
				if(k1 == k || item == null)
					break;
				item = item.next;
				k1++;
			} while(true);
			focusedItem = item;
			listener.handleCommand(leftSoftKey, focusedItem, this);
		}
		if(!flag && cursorItem != null)
		{
			Item item1 = focusedItem;
			Item item2 = cursorItem;
			boolean flag1 = false;
			
			// flag1 marks the keys -1 and -3, which search backwards through the list.
			if(i == -1 || i == -3){
				flag1 = true;
			}
			
			if(!navigationLocked && (i == -3 || i == -1 || i == -2 || i == -4))
			{
				// When the focused row item is in view and the cursor is not ahead of it in the
				// direction of travel, the search starts from the focused item.
				if(focusedItem != null && focusedItem.inRows && isVisible(focusedItem, getWidth2(), getHeight2()))
					if(!flag1 && cursorItem.itemY <= focusedItem.itemY)
						cursorItem = focusedItem;
					else
					if(flag1 && cursorItem.itemY > focusedItem.itemY)
						cursorItem = focusedItem;
				Item item3;
				// Steps past linked group members while they are visible: backward moves follow
				// items that have a rightLink, forward moves items that have a leftLink.
				for(item3 = cursorItem; (flag1 && item3.rightLink != null || !flag1 && item3.leftLink != null) && isVisible(item3, getWidth2(), getHeight2()); item3 = findNeighbor(i, item3))
					;
				Item item5;
				// Takes the first focusable item found; a non-focusable row item stops the search
				// only if scrollIntoView had to scroll for it, which gives one scroll step per
				// key.
				for(item5 = findNeighbor(i, item3); item5 != null; item5 = findNeighbor(i, item5))
				{
					boolean flag3 = false;
					if(item5.focusable)
						flag3 = true;
					else
					if(item5.inRows)
						flag3 = scrollIntoView(flag1, item5);
					if(!flag3)
						continue;
					cursorItem = item5;
					if(item5.focusable)
						focusedItem = item5;
					break;
				}

				// When nothing is found and wrapAround is set, the search restarts from lastItem
				// going back or from firstItem going forward; going forward also scrolls the rows
				// back to the top.
				if(item5 == null && wrapAround)
				{
					Item item6;
					if(flag1)
					{
						item6 = lastItem;
					} else
					{
						item6 = firstItem;
						scrollOffset = 0;
					}
					for(; item6 != null; item6 = findNeighbor(i, item6))
						if(item6.focusable)
						{
							focusedItem = item6;
							cursorItem = item6;
							break;
						}

				}
				// The old and new focus hear about the change with the key code.
				if(item1 != focusedItem)
				{
					if(item1 != null)
						item1.onExit(i);
					if(focusedItem != null)
						focusedItem.onEnter(i);
				}
				
			}
			
			// When the cursor moved, its row is brought into view and the soft keys are rebuilt.
			// For itemType 14 only one header-font line is kept visible: its top going forward,
			// its bottom going back.
			if(item2 != cursorItem){
				if(cursorItem.inRows)
				{
					int l = cursorItem.itemY;
					int j2 = cursorItem.getHeight();
					if(cursorItem.itemType == 14)
					{
						int k2 = headerFont.getHeight();
						if(flag1)
							l = (cursorItem.itemY + cursorItem.getHeight()) - headerFont.getHeight();
						ensureVisibleRange(l, l + k2);
					} else
					{
						ensureVisibleRange(l, l + j2);
					}
				}
				updateMoreFlag();
				clearCommands();
				updateCommandsLater();
				return;
			}
			
			// The cursor stayed put: needsDefaultAction runs timeoutCommand.
			if(needsDefaultAction)
				executeCommand(timeoutCommand);
		}
	}

	/**
	 * Scrolls one fontHeight step toward the item when it lies outside the band in the direction
	 * of travel, clamped so the rows do not move past their ends; returns true if it scrolled.
	 * Example going back: viewTop 30, first row at 30, scrollOffset 10 and fontHeight 16 give -6,
	 * which would put the first row at 36, so the offset is set to 0.
	 */
	private boolean scrollIntoView(boolean flag, Item item)
	{
		if(flag)
		{
			if(item.itemY - scrollOffset < viewTop)
			{
				scrollOffset -= fontHeight;
				Item item1;
				int j;
				if(firstRow == null)
					item1 = firstItem;
				else
					item1 = firstRow;
				if((j = item1.itemY) - scrollOffset > viewTop)
					scrollOffset = j - viewTop;
				return true;
			}
		} else
		if(item.itemY + item.getHeight() - scrollOffset > viewBottom)
		{
			scrollOffset += fontHeight;
			Item item2;
			int k;
			// The last scrolling item is the one before the bottom block, or lastItem when there
			// is no block.
			if(rowsStart == null)
				item2 = lastItem;
			else
				item2 = rowsStart.prev;
			if((k = item2.itemY + item2.getHeight()) - scrollOffset < viewBottom)
				scrollOffset = k - viewBottom;
			return true;
		}
		return false;
	}

	/**
	 * -3 and -4 step to prev and next. -1 walks back until an item higher up whose x is not right
	 * of item's, and -2 walks forward until one lower down whose x is not left of it; both also
	 * stop at a newLine item or before a non-focusable item or the list end. Returns null when
	 * there is no neighbour.
	 */
	private Item findNeighbor(int i, Item item)
	{
		if(item == null)
			return null;
		Item item1 = null;
		if(-3 == i && item.prev != null)
			item1 = item.prev;
		else
		if(-1 == i && item.prev != null)
			for(item1 = item.prev; item1.prev != null && item1.prev.focusable && !item1.newLine && (item1.itemY >= item.itemY || item1.itemX > item.itemX); item1 = item1.prev);
		else
		if(-4 == i && item.next != null)
			item1 = item.next;
		else
		if(-2 == i && item.next != null)
		{
			for(item1 = item.next; item1.next != null && item1.next.focusable && !item1.newLine && (item1.itemY <= item.itemY || item1.itemX < item.itemX); item1 = item1.next);
		}
		return item1;
	}
	
	/**
	 * Ignores input within 250 ms of the last handleKey; for example, a key at 1000 ms blocks
	 * input until 1250 ms. The focused item gets the input first, and otherwise handleKey does.
	 */
	public final synchronized void handleKeyInput(int i)
	{
		if(System.currentTimeMillis() - lastInputTime >= 250L)
		{
			boolean flag = false;
			if(focusedItem != null)
				flag = focusedItem.handleKeyInput(i);
			if(!flag)
				handleKey(i);
		}
	}
	
	/**
	 * Sets hasMoreBelow when the bottom of the last scrolling item, after scrolling, lies below
	 * viewBottom; the down arrow depends on it.
	 */
	public final void updateMoreFlag()
	{
		hasMoreBelow = false;
		Item item = lastItem;
		if(rowsStart != null)
			item = rowsStart.prev;
		if(item != null && item.itemY + item.getHeight() - scrollOffset > viewBottom)
			hasMoreBelow = true;
	}
	
	/**
	 * Fires due item timers, then checks the screen timeout and, every tickInterval, asks the
	 * listener whether the commands need a refresh.
	 */
	public final void tick()
	{
		long l = System.currentTimeMillis();
		Item item = firstItem;
		int i = 0;
		for(; item != null; item = item.next)
			if(item.hasTimer && item.timerDue <= l)
			{
				item.fireTimer();
				// The item is told again whether it has focus after its timer ran.
				item.setFocused(focusedItem == item);
			}

		if(timeoutMillis != 0L)
		{
			// the first tick turns the relative timeout into an absolute time
			if(timerStarting)
			{
				// Example: setTimeout(3000) and a first tick at 10000 give a deadline of 13000.
				timeoutMillis += l;
				timerStarting = false;
			}
			if(l >= timeoutMillis)
			{
				// A timeout returns before the listener is asked.
				executeCommand(timeoutCommand);
				return;
			}
		}
		boolean flag = false;
		if(tickInterval > -1 && nextTickTime < l)
		{
			flag = listener.needsTick();
			nextTickTime = l + tickInterval;
		}
		if(flag)
			updateCommandsLater();
	}
	
	/**
	 * Listener for the command popup. backCommand on a menu entry runs the visibleCommands entry
	 * at the entry's tag index, and any other command just returns to this screen. The popup
	 * reference is dropped unless suppressClose was set, and suppressClose is reset for the next
	 * call.
	 */
	public final void handleCommand(Command command, Item item, FormScreen form)
	{
		if(form == popup && command == backCommand)
		{
			int i = Integer.parseInt(item.tagValue);
			executeCommand(commandAt(visibleCommands, i));
		} else
		{
			AppBase.current.switchTo(this, AppBase.current);
		}
		updateCommands(false);
		if(!suppressClose)
			popup = null;
		suppressClose = false;
	}
	
	/**
	 * As a listener this screen adds no item commands, ignores item changes and never asks for a
	 * tick.
	 */
	public final Command[] itemCommands(Item item, FormScreen form)
	{
		return null;
	}
	
	public final void onItemChanged(Item item, FormScreen form)
	{
	}
	
	public final boolean needsTick()
	{
		return false;
	}
	
	/**
	 * Whatever item is passed, the whole screen is laid out again on the next ensureVisible.
	 */
	public final void invalidateLayout(Item item)
	{
		layoutValid = true;
	}
	
	public final void updateItem(Item item, boolean flag)
	{
		notifyItemChange(item, flag, false);
		updateCommandsLater();
	}
	
	public final void updateItemLayout(Item item, boolean flag)
	{
		notifyItemChange(item, flag, true);
	}
	
	/**
	 * flag reports the change to the listener, and flag1 together with flag also drops the soft
	 * keys.
	 */
	public final void notifyItemChange(Item item, boolean flag, boolean flag1)
	{
		if(flag)
		{
			listener.onItemChanged(item, this);
			if(flag1)
				clearCommands();
		}
		int i = 0;
		if(!layoutValid)
			item.getHeight();
		int k = 0;
	}
	
	/**
	 * Scrolls by the least amount that brings the content range i to j into the band; when the
	 * range is taller than the band its bottom wins, because that check runs last. Example: band
	 * 20 to 200, offset 0 and range 190 to 230 give an offset of 30.
	 */
	public final void ensureVisibleRange(int i, int j)
	{
		if(i - scrollOffset < viewTop)
		{
			scrollOffset = i - viewTop;
			scrollChanged = true;
		}
		if(j - scrollOffset > viewBottom)
		{
			scrollOffset = j - viewBottom;
			scrollChanged = true;
		}
		if(scrollChanged)
		{
			updateMoreFlag();
			updateCommandsLater();
		}
	}
	
	/**
	 * If something has focus, an open popup is closed first and the focused item gets the command;
	 * if the item handles it, the item is refreshed with listener notice and the listener is not
	 * called. Otherwise the listener gets the command with the focused item, which may be null.
	 */
	public final synchronized void executeCommand(Command command)
	{
		if(focusedItem != null)
		{
			if(popup != null)
			{
				AppBase.current.switchTo(this, AppBase.current);
				clearCommands();
			}
			if(focusedItem.handleCommand(command))
			{
				updateItem(focusedItem, true);
				return;
			}
		}
		listener.handleCommand(command, focusedItem, this);
		System.gc();
	}
	
	public final void setBackgroundColor(Graphics g)
	{
		if(inverted)
			g.setColor(invertedColor);
		else
			g.setColor(backColor);
	}
	
	public final void setForegroundColor(Graphics g)
	{
		g.setColor(foreColor);
	}
	
	/**
	 * Draws a 5-pixel-wide track at x i between band top j and bottom k, with a thumb sized by the
	 * visible share of the rows from l to i1; flag adds 3-pixel arrow caps at both ends.
	 */
	private void drawScrollbar(Graphics g, int i, int j, int k, int l, int i1, boolean flag)
	{
		setBackgroundColor(g);
		setForegroundColor(g);
		int j1 = 0;
		if(flag)
			j1 = 3;
		j += 2;
		k--;
		i1 -= 3 + j1;
		l += j1;
		int k1;
		// l1 is the track length; the thumb is l1 * l1 divided by the content height, and its top
		// moves with scrollOffset in the same ratio. Example without caps: band 0 to 200 and rows
		// 0 to 400 give a track of 197 and a thumb of 97, and at scrollOffset 100 the thumb top is
		// 51.
		int l1 = ((k - j) - j1 * 2) - (flag ? 1 : 0);
		k1 = l1 * l1 / (i1 - l);
		k1 -= flag ? 1 : 0;
		l = j + ((k - j) - j1) * scrollOffset / (i1 - l) + j1;
		// A thumb that would reach the bottom is cut to fit the track.
		if(l + k1 >= k - 1)
			k1 = k - l - 1 * (j1 + 1);
		if(flag)
		{
			g.drawLine(i + 2, j - 1, i + 3, j - 1);
			g.drawLine(i + 1, j, i + 4, j);
			g.drawLine(i, j + 1, i + 5, j + 1);
			g.drawLine(i, k - 3, i + 5, k - 3);
			g.drawLine(i + 1, k - 2, i + 4, k - 2);
			g.drawLine(i + 2, k - 1, i + 3, k - 1);
		}
		g.setColor(scrollThumbColor);
		g.fillRect(i + 1, l, 4, k1);
		g.setColor(scrollOutlineColor);
		g.drawRect(i, (j + j1) - 1, 5, l1);
	}
	
	/**
	 * A fixed width wins; otherwise the display width is used, less the scrollbar space when that
	 * space is reserved.
	 */
	public final int getWidth2()
	{
		int i;
		if(fixedWidth != -1)
		{
			i = fixedWidth;
		} else
		{
			i = super.getWidth2();
			if(scrollbarReserved)
				i -= scrollbarWidth();
		}
		return i;
	}
	

	
	/**
	 * Display width less the scrollbar space while the rows scroll; a fixed width is ignored.
	 */
	public final int getInnerWidth()
	{
		int i = super.getWidth2();
		if(scrollable)
			return i - scrollbarWidth();
		else
			return i;
	}
	
	/**
	 * Bar: 5 pixels plus a 2-pixel gap. Arrows: arrowSize plus 2, which is 10 by default.
	 */
	public final int scrollbarWidth()
	{
		if(scrollbarSide == 1)
			return 7;
		if(scrollbarSide == 0)
			return arrowSize + 2;
		else
			return 0;
	}
	
	/**
	 * Draws a triangle arrowSize wide and arrowHeight high with its top-left at (i, j), pointing
	 * up when flag is set: first filled in the background color, then one pixel smaller in
	 * scrollOutlineColor. Example pointing up at (0, 0) with the defaults: outer (4,0),(0,5),(8,5)
	 * and inner (1,4),(7,4),(4,1).
	 */
	private void drawArrow(Graphics g, int i, int j, boolean flag)
	{
		int k = arrowSize / 2;
		setBackgroundColor(g);
		int l;
		int i1;
		int j1;
		int k1;
		int l1;
		int i2;
		if(flag)
		{
			l = i + k;
			i1 = j;
			j1 = i;
			k1 = i + arrowSize;
			i2 = l1 = j + arrowHeight;
		} else
		{
			l = i;
			i2 = j;
			i1 = j;
			j1 = i + arrowSize;
			k1 = i + k;
			l1 = j + arrowHeight;
		}
		g.fillTriangle(l, i1, j1, i2, k1, l1);
		if(flag)
		{
			i1++;
			l1--;
			i2 = l1;
			j1++;
			k1--;
		} else
		{
			i2++;
			i1 = i2;
			l1--;
			l++;
			j1--;
		}
		g.setColor(scrollOutlineColor);
		if(flag)
			drawTriangle(g, j1, i2, k1, l1, l, i1);
		else
			drawTriangle(g, l, i1, j1, i2, k1, l1);
	}
	
	public final void drawTriangle(Graphics g, int i, int j, int k, int l, int i1, int j1)
	{
		g.fillTriangle(i, j, k, l, i1, j1);
	}
	
	// Lays out the items for width i and height j; returns false if nothing had to be done
	public final boolean ensureVisible(int i, int j)
	{
		if(!layoutValid)
			return false;
		// The band is rebuilt from scratch on every run.
		viewTop = -1;
		viewBottom = 0;
		int k = 0;
		int l = 0;
		int i1 = 0;
		// i1 is the soft-key bar height, or 0 with noSoftKeys.
		if(!noSoftKeys)
			i1 = rowHeight(labelFont);
		if(rowsStart != null)
		{
			// the trailing block is stacked upwards from the bottom
			Item item = lastItem;
			// Bottom-block items go at x 0, the last one just above the bar and each earlier one
			// stacked above it.
			int j1 = j - i1;
			for(; item != rowsStart.prev; item = item.prev)
			{
				j1 -= item.getHeight();
				item.itemX = 0;
				item.itemY = j1;
			}

		}
		int l1 = 0;
		rowsHeight = 0;
		// Flow layout of everything before the bottom block: l is the x and k the y of the current
		// line, and l1 its tallest item. Hidden items are skipped and keep their old position.
		for(Item item1 = firstItem; item1 != rowsStart; item1 = item1.next)
		{
			if(item1.hidden)
				continue;
			int k1;
			// A newLine item takes the whole width, and nothing is wider than i.
			if((k1 = item1.newLine ? i : item1.getWidth()) > i)
				k1 = i;
			short word0 = item1.alignment;
			// An item that does not fit wraps to a new line; the height added is that of the item
			// before it, which is marked rowBreak.
			if(l + k1 > i)
			{
				k += item1.prev.getHeight();
				if(item1.inRows)
					rowsHeight += item1.prev.getHeight();
				l = 0;
				item1.prev.rowBreak = true;
			}
			// Without central layout, alignment 3 centers the item and 2 puts it at the right
			// edge. Example: width 240 and an item 100 wide give x 70 or x 140.
			if(!centerLayout)
				if(word0 == 3)
					l = (i - item1.getWidth()) / 2;
				else
				if(word0 == 2)
					l = i - item1.getWidth();
			item1.itemX = l;
			item1.itemY = k;
			// The line ends at a newLine or rowBreak item or at the last item; its tallest height
			// is added to k and, for row items, to rowsHeight.
			if(!item1.newLine && !item1.rowBreak && item1.next != null)
			{
				l += k1;
				if(item1.getHeight() > l1)
					l1 = item1.getHeight();
			} else
			{
				if(item1.getHeight() > l1)
					l1 = item1.getHeight();
				k += l1;
				if(item1.inRows)
					rowsHeight += l1;
				l1 = 0;
				l = 0;
			}
		}

		if(firstRow != null)
		{
			int i2 = 0;
			viewTop = firstRow.itemY;
			// The band runs from the first row to just above the bottom block, or down to the bar,
			// or to the full height when windowed.
			viewBottom = rowsStart != null ? rowsStart.itemY - 1 : getHeight2() - (windowed ? 0 : i1);
			// Example: a band from 30 to 280 with rows 400 high makes the screen scroll.
			scrollable = (viewBottom - viewTop) > 0 && rowsHeight > viewBottom - viewTop && scrollEnabled;
			if(centerLayout)
			{
				// Each line of rows, meaning the items that share an itemY up to a rowBreak, is
				// shifted right by half its free width. Example: width 240 and a line from 0 to
				// 180 shift by 30.
				Item item2 = firstRow;
				do
				{
					if(item2 == rowsStart)
						break;
					if(item2.newLine)
					{
						item2 = item2.next;
					} else
					{
						int j1 = item2.itemX;
						Item item4 = item2;
						do
						{
							if(item4 == rowsStart)
								break;
							if(item4.rowBreak)
								break;
							if(item4.next == null)
								break;
							if(item4.itemY != item4.next.itemY)
								break;
							item4 = item4.next;
						} while(true);
						Item item5 = item4;
						int k2 = (i - ((item4.itemX + item5.getWidth()) - j1)) / 2;
						for(Item item6 = item2; item6 != item5.next; item6 = item6.next)
							item6.itemX += k2;

						item2 = item5.next;
					}
				} while(true);
				Item item3;
				int k3;
				if(rowsStart != null)
				{
					item3 = rowsStart.prev;
					k3 = rowsStart.itemY;
				} else
				{
					item3 = lastItem;
					k3 = getHeight2() - i1;
				}
				// Half of the free height below the last row shifts every row down and extends the
				// band. Example: 40 free pixels move the rows by 20.
				if((i2 = k3 - (item3.itemY + item3.getHeight())) > 0)
				{
					i2 /= 2;
					viewBottom += i2;
					Item item7 = firstRow;
					do
					{
						if(item7 == rowsStart)
							break;
						item7.itemY += i2;
						item7 = item7.next;
					} while(true);
				}
			} else
			{
				// The same line centering as above, used when only horizontal centering is asked
				// for.
				Item item8 = firstRow;
				if(centerHorizontally)
				{
					do
					{
						if(item8 == rowsStart)
							break;
						if(item8.newLine)
						{
							item8 = item8.next;
						} else
						{
							int l2 = item8.itemX;
							Item item10 = item8;
							do
							{
								if(item10 == rowsStart)
									break;
								if(item10.rowBreak)
									break;
								if(item10.next == null)
									break;
								if(item10.itemY != item10.next.itemY)
									break;
								item10 = item10.next;
							} while(true);
							Item item11 = item10;
							int j3 = (i - ((item10.itemX + item11.getWidth()) - l2)) / 2;
							for(Item item12 = item8; item12 != item11.next; item12 = item12.next)
								item12.itemX += j3;

							item8 = item11.next;
						}
					} while(true);
				}
				// This vertical centering measures from the top of the bottom block less 1, or
				// from the bottom of lastItem, against the full height less the bar.
				if(centerVertically)
				{
					int k1;
					if(rowsStart != null)
						k1 = rowsStart.itemY - 1;
					else
						k1 = lastItem.itemY + lastItem.getHeight();
					int l3;
					if((l3 = getHeight2() - i1 - k1) < 0)
						l3 = 0;
					if(l3 > 0)
					{
						l3 /= 2;
						viewBottom += l3;
						Item item9 = firstRow;
						do
						{
							if(item9 == rowsStart)
								break;
							item9.itemY += l3;
							item9 = item9.next;
						} while(true);
					}
				}
			}
		}
		if(viewTop < 0)
			viewTop = 0;
		// A scrolling screen refreshes its soft keys after layout.
		if(scrollable)
			updateCommands(false);
		updateMoreFlag();
		return true;
	}
	
	/**
	 * Calls resetLayout on the items before the bottom block; the bottom block is left alone.
	 */
	private void resetItems()
	{
		Item item = firstItem;
		do
		{
			if(item == null)
				break;
			if(item == rowsStart)
				break;
			item.resetLayout();
			item = item.next;
		} while(true);
	}
	
	private static Command commandAt(Vector vector, int i)
	{
		return (Command)vector.elementAt(i);
	}
	
	private Command newIdCommand(int i, int j)
	{
		return newCommand(Strings.get(i), j);
	}
	
	private Command newCommand(String s, int i)
	{
		return new Command(s, i, commandPriority++);
	}
	
	private Command newLongCommand(String s, String s1, int i)
	{
		return new Command(s, s1, i, commandPriority++);
	}
	
	/**
	 * Outside batching, drops the soft keys and visibleCommands so the next paint or key rebuilds
	 * them, and flags the layout.
	 */
	public final void clearCommands()
	{
		if(!batchingUpdates)
		{
			commandsBuilt = false;
			leftSoftKey = null;
			rightSoftKey = null;
			visibleCommands = null;
			layoutValid = true;
		}
	}
	
	public final boolean updateCommands(boolean flag)
	{
		return buildCommands(flag, -1);
	}
	
	/**
	 * Rebuilds when forced or when visibleCommands has been dropped, and returns whether it
	 * rebuilt.
	 */
	public final boolean buildCommands(boolean flag, int i)
	{
		if(flag || visibleCommands == null)
		{
			Command command = null;
			Command command1 = null;
			Command command2 = null;
			visibleCommands = null;
			Command aobj[] = null;
			Command command3 = null;
			int j = 0;
			// The item's commands count only while the focused item is visible.
			if(focusedItem != null && isVisible(focusedItem, getWidth2(), getHeight2()))
			{
				aobj = focusedItem.getCommands();
				command3 = focusedItem.getSecondaryCommand();
			}
			// If the keys were already built, the call is not forced, the screen has commands of
			// its own and the item has no secondary command, the left key gets menuCommand and the
			// right key the default, and no visible list is made.
			if(commandsBuilt && !flag && commands != null && commands.size() > 0 && command3 == null)
			{
				command = menuCommand;
				command2 = defaultCommand;
			} else
			{
				visibleCommands = new Vector();
				primaryCommand = null;
				if(focusedItem != null)
				{
					// Menu order: the item's commands, then the listener's, then the screen's,
					// each without repeats or nulls.
					addUnique(aobj, visibleCommands, true);
					// The item's first command becomes primary, except defaultSelectCommand, which
					// counts only on itemType 3.
					if(primaryCommand == null && aobj != null && aobj.length > 0)
						if(aobj[0] != defaultSelectCommand || focusedItem.itemType == 3)
							primaryCommand = aobj[0];
					if(listener != null && isVisible(focusedItem, getWidth2(), getHeight2()))
					{
						Command aobj1[] = listener.itemCommands(focusedItem, this);
						// the listener's commands replace item commands with the same label
						if(visibleCommands != null && !visibleCommands.isEmpty() && aobj1 != null)
						{
							for(int j1 = 0; j1 < aobj1.length; j1++)
							{
								for(int j2 = 0; j2 < visibleCommands.size(); j2++)
									if(aobj1[j1] != null && aobj1[j1].getLabel().compareTo(((Command)visibleCommands.elementAt(j2)).getLabel()) == 0)
										visibleCommands.removeElementAt(j2);

							}

						}
						addUnique(aobj1, visibleCommands, true);
						// primaryPolicy decides whether the listener's first command (policy 1 or
						// more) or the screen's first command (policy 2) may become primary when
						// nothing earlier was chosen.
						if(primaryPolicy >= POLICY_FALLBACK && primaryCommand == null && aobj1 != null && aobj1.length > 0)
							primaryCommand = aobj1[0];
					}
				}
				for(int i1 = 0; i1 < commands.size(); i1++)
				{
					visibleCommands.addElement(commands.elementAt(i1));
					if(primaryPolicy >= POLICY_PRIMARY && primaryCommand == null && i1 == 0)
						primaryCommand = (Command)commands.elementAt(i1);
				}

				int k1 = visibleCommands.size();
				int k2 = 0;
				// Unless alternate mode hides it, the first command is held for the select key and
				// left out of the left-key count. Of the rest, two or more put menuCommand on the
				// left key and exactly one puts that command there. Example: Open, Reply, Delete
				// put the menu on the left, while Open, Reply put Reply there.
				if((!altEnabled || altDefaultShown) && k1 > 0 && visibleCommands.size() > 0)
				{
					command1 = commandAt(visibleCommands, 0);
					k2++;
				}
				if(k1 - k2 > 1)
					command = menuCommand;
				else
				if(k1 - k2 == 1)
					command = commandAt(visibleCommands, k2);
				// An item's secondary command takes the right key, and the default command moves
				// into the menu list.
				if(command3 != null)
				{
					command2 = command3;
					visibleCommands.addElement(defaultCommand);
				} else
				{
					command2 = defaultCommand;
				}
			}
			if(command1 != null)
				setSoftKey(command1, -5);
			setSoftKey(command2, -7);
			if(command != null)
				setSoftKey(command, -6);
			// In a popup with a single command, that command also goes on the left key.
			if(isPopup && command1 != null && command == null)
				setSoftKey(command1, -6);
			commandsBuilt = true;
			return true;
		} else
		{
			return false;
		}
	}
	
	/**
	 * Only -6 and -7 are stored; any other code changes neither soft key.
	 */
	private void setSoftKey(Command command, int i)
	{
		switch(i)
		{
			case -7: 
				rightSoftKey = command;
				break;

			case -6: 
				leftSoftKey = command;
				break;

			case -5: 
			default:
				break;
		}
	}
	
	/**
	 * Appends each element not already in vector, checked by indexOf; flag true also skips nulls.
	 */
	private void addUnique(Object aobj[], Vector vector, boolean flag)
	{
		if(aobj != null)
		{
			for(int i = 0; i < aobj.length; i++)
				if((!flag || aobj[i] != null) && vector.indexOf(aobj[i]) == -1)
					vector.addElement(aobj[i]);

		}
	}
	
	/**
	 * Image index copied into centerImageIndex by each screen created afterwards.
	 */
	public static final void setDefaultImage(int i)
	{
		defaultImage = i;
	}
	
	/**
	 * Adds a hidden item to the shared overlay list, at most once; null or a non-hidden item is
	 * ignored. The list reuses next and prev, so an item cannot be in a screen's list at the same
	 * time.
	 */
	public static final void addOverlay(Item item)
	{
		if(item == null)
			return;
		if(!item.hidden)
			return;
		if(overlayHead == null)
		{
			overlayHead = item;
			overlayTail = item;
			overlayTail.next = null;
		} else
		{
			for(Item item1 = overlayHead; item1 != null; item1 = item1.next)
				if(item1 == item)
					return;

			overlayTail.next = item;
			item.prev = overlayTail;
			overlayTail = item;
		}
	}
	
	/**
	 * Unlinks the item and moves the head or tail past it when needed.
	 */
	public static final void removeOverlay(Item item)
	{
		if(item == null)
			return;
		if(overlayHead == item)
			overlayHead = item.next;
		if(overlayTail == item)
			overlayTail = item.prev;
		if(item.next != null)
			item.next.prev = item.prev;
		if(item.prev != null)
			item.prev.next = item.next;
		item.next = null;
		item.prev = null;
	}
	
	/**
	 * Image index for the header item of screens created afterwards with menuMode 0; -1 means
	 * none.
	 */
	public static final void setHeaderImage(int i)
	{
		headerImage = i;
	}
	
	/**
	 * Sets the shared colors that every screen reads on its next paint; the selection colors
	 * follow accent and softKeyBack. The highlightColor of existing screens does not change.
	 */
	public static final void setColors(int fore, int back, int scrollOutline, int accent, int softKeyBack, int scrollThumb, int scrollThumbBorder, int highlightBack, int separator, int shadow, int command, int commandText, int scrollFocus, int scrollPress, int focus, int divider, int reservedColor1, int invertedBack, int reservedColor2, int reservedColor3, int reservedColor4, int reservedColor5, int pressed, int pressedText, int overlay)
	{
		foreColor=fore;
		backColor=back;
		scrollOutlineColor=scrollOutline;
		accentColor=accent;
		softKeyBackColor=softKeyBack;
		scrollThumbColor=scrollThumb;
		scrollThumbBorderColor=scrollThumbBorder;
		highlightBackColor=highlightBack;
		separatorColor=separator;
		shadowColor=shadow;
		commandColor=command;
		commandTextColor=commandText;
		focusColor=focus;
		dividerColor=divider;
		invertedColor=invertedBack;
		scrollFocusColor=scrollFocus;
		scrollPressColor=scrollPress;
		selectionColor=accent;
		selectionTextColor=softKeyBack;
		pressedColor=pressed;
		pressedTextColor=pressedText;
		overlayColor=overlay;
	}
	
	/**
	 * labelFont also sets the soft-key bar height through rowHeight; fontHeight, the scroll step,
	 * keeps the value initResources gave it.
	 */
	public static final void setFonts(Font font, Font font1, Font font2, Font font3, Font font4, Font font5, Font font6, Font font7, Font font8)
	{
		itemFont=font;
		headerFont=font1;
		smallFont=font2;
		labelFont=font3;
		subtitleFont=font5;
		hintFont=font6;
		emphasisFont=font7;
	}
	
	public static final void setFullscreen(boolean flag)
	{
		if(flag)
			fullscreen = true;
		else
			fullscreen = false;
	}
	
	public static final boolean isFullscreen()
	{
		return fullscreen;
	}
	
	public static final void setTruncateFromEnd(boolean flag)
	{
		truncateFromEnd = flag;
	}
	
	/**
	 * Uses the default marker.
	 */
	public static final String truncateText(Font font, String s, int i)
	{
		return truncateText(font, s, i, ellipsis);
	}
	
	/**
	 * Returns s if it fits in i pixels, and "" for empty text. Otherwise it keeps the longest head
	 * whose width stays below i less the marker part, followed by that part; with truncateFromEnd
	 * the part is the marker plus the shortest tail at least a quarter of i wide.
	 */
	public static final String truncateText(Font font, String s, int i, String s1)
	{
		if(StringUtil.isEmpty(s))
			return "";
		int j;
		if((j = font.stringWidth(s)) <= i)
			return s;
		int k = s.length() - 1;
		String s2;
		if(truncateFromEnd)
		{
			// keep up to a quarter of the width from the end of the text
			int l = i / 4;
			String s3 = s.substring(k);
			do
			{
				if(k <= 0 || font.stringWidth(s3) >= l)
					break;
				k--;
				s3 = s.substring(k);
			} while(true);
			s2 = (new StringBuffer()).append(s1).append(s3).toString();
		} else
		{
			s2 = s1;
		}
		// Example at 6 pixels per character with i = 40 and "Hello World": the plain marker leaves
		// 22 pixels and gives "Hel..."; from the end, the tail is "ld", 10 pixels remain, and the
		// result is "H...ld".
		int i1 = i - font.stringWidth(s2);
		String s4 = s;
		for(int j1 = 1; j1 <= s.length(); j1++)
			if(font.stringWidth(s.substring(0, j1)) >= i1)
			{
				s4 = s.substring(0, j1 - 1);
				break;
			}

		return (new StringBuffer()).append(s4).append(s2).toString();
	}
	
	/**
	 * Runs once unless flag forces it. With no fonts set, every font becomes one proportional,
	 * plain, medium system font (64, 0, 0). It then builds the shared commands, where an exception
	 * is swallowed and stops the rest from being created; fontHeight, the scroll step, comes from
	 * itemFont.
	 */
	public static final synchronized void initResources(boolean flag)
	{
		if(!fontsLoaded || flag)
		{
			if(itemFont == null)
			{
				Font font;
				itemFont = font = Font.getFont(64, 0, 0);
				emphasisFont = font;
				hintFont = font;
				subtitleFont = font;
				headerFont = font;
				smallFont = font;
				labelFont = font;
			}
			try
			{
				yesCommand = new Command(Strings.get(88), Command.SCREEN, 1);
				noCommand = new Command(Strings.get(89), Command.SCREEN, 1);
				retryCommand = new Command(Strings.get(90), Command.BACK, 1);
				okCommand = new Command(Strings.get(40), Command.SCREEN, 1);
				menuCommand = new Command(Strings.get(1054), Command.SCREEN, 1);
				optionsCommand = new Command(Strings.get(1084), Command.SCREEN, 1);
				secondaryCommand = new Command(Strings.get(1085), Command.SCREEN, 1);
				defaultSelectCommand = new Command(Strings.get(96), Command.SCREEN, 1);
				timeoutCommand = new Command("", Command.SCREEN, 1);
			}
			catch(Exception exception)
			{ }
			fontHeight = itemFont.getHeight();
			fontsLoaded = true;
		}
	}
	
	/**
	 * Opens a windowed picker over form with one cell per symbol of set i, preceded by the current
	 * title's characters when there is a title. The state value is saved once and set to 14 until
	 * hideSymbolOverlay restores it.
	 */
	public static final void showSymbolOverlay(FormScreen form, FormItem function, int i)
	{
		if(AppContext.state != 14)
			AppContext.pendingFlag = AppContext.state;
		AppContext.state = 14;
		if(AppContext.openFormFactor)
		{
			overlayWidth = 170;
			overlayHeight = 160;
		} else
		{
			overlayWidth = 160;
			overlayHeight = 170;
		}
		int k = 0;
		int k3 = 0;
		int j3 = 0;
		int i3 = 0;
		symbolOverlay = new FormScreen(form);
		symbolOverlay.windowed = true;
		symbolOverlay.parentScreen = form;
		symbolOverlay.ownerItem = function;
		// clear removes the header or title item the constructor added.
		symbolOverlay.clear();
		symbolOverlay.setCenterLayout(false);
		symbolOverlay.wrapAround = true;
		symbolOverlay.scrollbarSide = 1;
		symbolOverlay.batchingUpdates = true;
		symbolOverlay.addCommand(backCommand);
		symbolOverlay.setDefaultCommand(closeCommand);
		char symbols[];
		switch(i)
		{
			case 0: // '\0'
				symbols = symbolSetA;
				break;

			case 1: // '\001'
				symbols = symbolSetB;
				break;

			case 2: // '\002'
				symbols = symbolSetC;
				break;

			case 3: // '\003'
				symbols = punctuationSymbols;
				break;

			default:
				symbols = (new char[] {
					'E', 'R', 'R', 'O', 'R'
				});
				break;
		}
		int l1;
		// Cells are square: the larger of the font height and the width of 'W', plus 12.
		int k2 = l1 = Math.max(itemFont.getHeight() + 12, itemFont.charWidth('W') + 12);
		new StringBuffer("ShowSymbolOverlay cellHeight = ");
		new StringBuffer("ShowSymbolOverlay cellWidth = ");
		// Whole columns and rows that fit. Example: a 28-pixel cell in 160 by 170 gives 5 columns
		// and 6 rows.
		int k1 = (overlayWidth - overlayWidth % l1) / l1;
		int l2 = (overlayHeight - overlayHeight % k2) / k2;
		new StringBuffer("ShowSymbolOverlay horCellCount = ");
		new StringBuffer("ShowSymbolOverlay verCellCount = ");
		int j2 = l2;
		// i2, the rows shown, is the smaller of the fitting rows and the rows the symbols fill.
		// Example: 36 symbols in 5 columns with 6 fitting rows give 6.
		if(symbols.length > 0)
		{
			l2 = Math.min(l2, symbols.length / k1);
			if(symbols.length % k1 > 0)
				l2++;
		}
		int i2 = Math.min(j2, l2);
		new StringBuffer("ShowSymbolOverlay verCellCount = ");
		String s;
		if(StringUtil.isEmpty(s = AppBase.current.getTitle()))
			s = "";
		// The title is cut to one row of cells.
		if(s.length() > k1)
			s = s.substring(0, k1);
		if(symbols.length > 0)
		{
			FormItem aitem[];
			if(s.length() > 0)
				aitem = new FormItem[symbols.length + s.length() + 1];
			else
				aitem = new FormItem[symbols.length];
			if(symbols.length % k1 > 0)
				i3 = 1;
			// k is room for the 7-pixel scrollbar, which is scrollbarWidth for side 1; it is taken
			// when the symbol rows, plus a title row if any, exceed the rows shown. Example: 36
			// symbols in 5 columns need 8 rows, more than 6.
			if(symbols.length / k1 + i3 > i2)
				k = 7;
			else
			if(s.length() > 0 && symbols.length / k1 + i3 + 1 > i2)
				k = 7;
			new StringBuffer("ShowSymbolOverlay scrollbarWidth = ");
			if(s.length() > 0)
			{
				// the characters of s come first, in reverse order, followed by a separator
				for(int l3 = s.length() - 1; l3 >= 0; l3--)
				{
					Character character = new Character(s.charAt(l3));
					aitem[j3] = FormItem.createSymbolCell(symbolOverlay, character, true, false, k2, l1, false);
					j3++;
				}

				// A 2-pixel spacer as wide as the picker separates title and symbols, and k3 adds
				// its height to the window.
				aitem[j3] = FormItem.createSpacer(symbolOverlay, 2, k1 * l1 + k + 1, false);
				k3 = 2;
				j3++;
			}
			for(int i4 = 0; i4 < symbols.length; i4++)
			{
				Character character1 = new Character(symbols[i4]);
				aitem[j3 + i4] = FormItem.createSymbolCell(symbolOverlay, character1, true, false, k2, l1, true);
			}

			symbolOverlay.addItems(aitem, true);
		}
		// The window is centered across and sits just above the soft-key bar. Example on a 240 by
		// 320 screen with an 18-pixel bar, 5 columns, 6 rows of 28 and a scrollbar: x = (240 -
		// 147) / 2 = 46 and y = 320 - 18 - 168 - 0 - 1 = 133.
		int k4 = (ScreenRenderer.getScreenWidth() - (k1 * l1 + k)) / 2;
		int l4 = ScreenRenderer.getScreenHeight() - symbolOverlay.rowHeight(labelFont) - i2 * k2 - k3 - 1;
		new StringBuffer("ShowSymbolOverlay posX = ");
		new StringBuffer("ShowSymbolOverlay posY = ");
		new StringBuffer("ShowSymbolOverlay overLayFormSize ( ");
		symbolOverlay.setFixedSize(k4, l4, k1 * l1 + k + 2, i2 * k2 + k3);
		AppBase.current.switchTo(symbolOverlay, AppBase.current);
		// Batching ends only after the switch, and then the soft keys are built once.
		symbolOverlay.batchingUpdates = false;
		symbolOverlay.updateCommands(true);
	}
	
	/**
	 * Must only be called while the picker is shown; it restores the saved state and returns to
	 * the parent screen.
	 */
	public static final void hideSymbolOverlay()
	{
		if(symbolOverlay.parentScreen != null)
		{
			AppContext.state = AppContext.pendingFlag;
			AppBase.current.switchTo(symbolOverlay.parentScreen, AppBase.current);
			symbolOverlay = null;
		}
	}
	
	public static final boolean isSymbolOverlayShown()
	{
		if(symbolOverlay == null)
			return false;
		else
			return true;
	}
	
	/**
	 * Maps the top letter row q to o onto '1' to '9' and p onto '0', the same order as a number
	 * row; other codes pass through unchanged.
	 */
	private int mapDigitKey(int i)
	{
		switch(i)
		{
			case 113: // 'q'
				i = 49;
				break;

			case 119: // 'w'
				i = 50;
				break;

			case 101: // 'e'
				i = 51;
				break;

			case 114: // 'r'
				i = 52;
				break;

			case 116: // 't'
				i = 53;
				break;

			case 121: // 'y'
				i = 54;
				break;

			case 117: // 'u'
				i = 55;
				break;

			case 105: // 'i'
				i = 56;
				break;

			case 111: // 'o'
				i = 57;
				break;

			case 112: // 'p'
				i = 48;
				break;
		}
		return i;
	}
}
