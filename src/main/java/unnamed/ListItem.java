/*
 * Keeps one collapsible group of the main list and its sorted entry rows, both as ListItem
 * instances. createGroup makes the focusable header row, and createEntry makes rows that only
 * carry an icon, a label, a key and a sortKey. add, remove, replace and clear keep the entries
 * vector sorted and keep the selection index on the same entry, and every change of selection
 * clears the commandList commands. handleKey and onEnter move the selection, where -1 means the
 * header itself, and scroll the selected row into view. paint and getPreferredHeight lay out the
 * same stack of rowHeight rows, with the header first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A group of the main list: one focusable row whose header shows the open or closed icon, the
 * list name (key) and the label, and, while expanded, its entries sorted by sortKey. Up and down
 * move the selection among the entries, left collapses and right expands the group.
 */
public final class ListItem extends FormItem {
    public String sortKey;
    private boolean group;
    private boolean expanded;
    private int iconOpen, iconClosed;
    private Vector entries = new Vector();
    /**
     * Index into entries of the selected row, or -1 when the header is selected. It only counts
     * while the group is expanded, because selectedEntry ignores it when collapsed.
     */
    private int selection = -1;

    private ListItem(FormScreen f, String label) {
        super(f);
        this.label = label;
    }

    public static ListItem createGroup(FormScreen f, String label, int iconOpen, int iconClosed, String count, boolean expanded, boolean unused) {
        ListItem item = new ListItem(f, label);
        item.group = true;
        item.iconOpen = iconOpen;
        item.iconClosed = iconClosed;
        item.expanded = expanded;
        item.focusable = true;
        item.newLine = true;
        // a tall item: moving onto it keeps only its top (from above) or bottom slice in view
        item.itemType = 14;
        return item;
    }

    /**
     * An entry keeps its icon in the inherited style field, and its group's paint draws that icon
     * at x 10 of the entry's row.
     */
    public static ListItem createEntry(FormScreen f, String label, short icon, String sortKey) {
        ListItem item = new ListItem(f, label);
        item.style = icon;
        item.sortKey = sortKey;
        return item;
    }

    /**
     * Linear search by key. A null key never matches, so entries without a key can't be found here
     * and are never rejected as duplicates by add.
     */
    public ListItem find(String key) {
        for (int i = 0; i < entries.size(); i++) {
            ListItem entry = (ListItem) entries.elementAt(i);
            if (key != null && key.equals(entry.key)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Inserts after the entries whose sortKey is not greater; false when an entry with the same
     * key is already there.
     */
    public boolean add(ListItem entry) {
        if (entry.key != null && find(entry.key) != null) {
            return false;
        }
        // The selected entry is captured before inserting, because an insert at or before the
        // selection index shifts it; reading its new index afterwards keeps the same row
        // highlighted.
        ListItem selected = selectedEntry();
        int i = 0;
        // The insert is stable, so equal sortKeys go after the existing ones: with keys a, b, b,
        // c, a new b lands at index 3.
        while (i < entries.size() && ((ListItem) entries.elementAt(i)).sortKey.compareTo(entry.sortKey) <= 0) {
            i++;
        }
        entries.insertElementAt(entry, i);
        if (selected != null) {
            selection = entries.indexOf(selected);
        }
        return true;
    }

    public int addItems(ListItem[] items) {
        int added = 0;
        for (int i = 0; i < items.length; i++) {
            if (add(items[i])) {
                added++;
            }
        }
        return added;
    }

    public void remove(ListItem entry) {
        int i = entries.indexOf(entry);
        if (i < 0) {
            return;
        }
        entries.removeElementAt(i);
        // Keeps the selection on the same entry when an earlier row goes: with selection 2,
        // removing index 0 gives 1. Removing the selected last row (3 rows, selection 2) leaves
        // the index past the end, so it steps back to 1. Removing the only row turns 0 into -1.
        if (i < selection || selection >= entries.size()) {
            selection--;
        }
        commandList.clearCommands();
    }

    public void replace(ListItem entry, String sortKey) {
        // The selection is captured first, because remove shifts it and add may put the entry at
        // another index; setSelectedItem then finds the entry where it now sits.
        boolean wasSelected = entry == selectedEntry();
        remove(entry);
        entry.sortKey = sortKey;
        add(entry);
        if (wasSelected) {
            setSelectedItem(entry);
        }
    }

    public void clear() {
        entries.removeAllElements();
        selection = -1;
        commandList.clearCommands();
    }

    public void setSelectedItem(ListItem entry) {
        selection = entries.indexOf(entry);
        commandList.clearCommands();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStyle(short icon) {
        style = icon;
    }

    /**
     * The key of the selected entry, "" when none is selected.
     */
    public String getText() {
        ListItem entry = selectedEntry();
        return entry == null || entry.key == null ? "" : entry.key;
    }

    private ListItem selectedEntry() {
        return expanded && selection >= 0 && selection < entries.size() ? (ListItem) entries.elementAt(selection) : null;
    }

    public void onEnter(int dir) {
        // Entering with -1 or -3 selects the last entry and any other direction selects the first;
        // a collapsed or empty group selects the header.
        selection = !expanded || entries.size() == 0 ? -1 : (dir == -1 || dir == -3 ? entries.size() - 1 : 0);
        commandList.clearCommands();
    }

    public boolean handleKey(int key) {
        // A collapsed group counts as having no rows. Up stops at entry 0 and returns false there,
        // so the key is passed on; down from the header (-1) goes to entry 0.
        int count = expanded ? entries.size() : 0;
        if (key == -1 && selection > 0) {
            selection--;
        } else if (key == -2 && selection < count - 1) {
            selection++;
        } else if (key == -3 && expanded) {
            expanded = false;
            selection = -1;
        } else if (key == -4 && !expanded) {
            expanded = true;
            // Expanding selects the first entry, or the header when the group is empty.
            selection = entries.size() > 0 ? 0 : -1;
        } else {
            return false;
        }
        int row = rowHeight();
        // Row 0 is the header, so entry i sits at row i+1, and with the header selected the top is
        // itemY itself. For example, row 18 and selection 2 give itemY + 54.
        int top = itemY + (selection + 1) * row;
        commandList.ensureVisibleRange(top, top + row);
        commandList.clearCommands();
        return true;
    }

    private int rowHeight() {
        // At least 16 pixels plus 2 of padding: a 12-pixel font gives 18 and a 20-pixel font gives
        // 22.
        return Math.max(font.getHeight(), 16) + 2;
    }

    public int getPreferredHeight() {
        // The header plus one row per entry while expanded: 3 entries of 18 pixels give 72.
        return rowHeight() * (1 + (expanded ? entries.size() : 0));
    }

    public void paint(Graphics g, boolean focused, boolean last) {
        int width = commandList.getInnerWidth();
        int row = rowHeight();
        g.setFont(font);
        g.setColor(FormScreen.foreColor);
        // The header is highlighted only while focus rests on it, not on one of its entries.
        if (focused && selection < 0) {
            fillSelection(g, 0, width, row);
        }
        // Both icons are centred using iconOpen's height, and the text starts 2 pixels past that
        // width.
        drawImage(g, expanded ? iconOpen : iconClosed, 2, (row - iconHeight(iconOpen)) / 2, Graphics.TOP | Graphics.LEFT);
        int x = 4 + iconHeight(iconOpen);
        if (key != null) {
            g.setFont(StringUtil.getLabelFont());
            g.drawString(key, x, 1, Graphics.TOP | Graphics.LEFT);
            // Advances by the width of the key plus a space, measured in the label font before the
            // font is switched back.
            x += g.getFont().stringWidth(key + " ");
            g.setFont(font);
        }
        g.drawString(label, x, 1, Graphics.TOP | Graphics.LEFT);
        if (!expanded) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            ListItem entry = (ListItem) entries.elementAt(i);
            // Entries start one row down, below the header, which matches the scroll arithmetic in
            // handleKey.
            int y = (i + 1) * row;
            g.setColor(FormScreen.foreColor);
            if (focused && i == selection) {
                fillSelection(g, y, width, row);
            }
            drawImage(g, entry.style, 10, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(entry.label, 29, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}
