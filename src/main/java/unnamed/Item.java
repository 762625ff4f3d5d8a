/*
 * Base behaviour for form elements. A preferred size of -1 falls back to the owner's width or the
 * minimum content height. The key and command handlers report false so the caller handles the
 * input, and focus changes go through onEnter and onExit to setFocused. The form writes the links
 * and coordinates, while rowBreak is derived from lineBreak in getWidth and resetLayout.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * One element of a FormScreen: a row or word of the scrolling rows, a fixed item (the form
 * header) or part of the block anchored at the bottom (type 1). The form links the items, lays
 * them out (itemX, itemY) and sends keys and commands to the focused one.
 */
public class Item {
    public Item next, prev, leftLink, rightLink;
    public int itemX, itemY;
    public boolean inRows = true, newLine, rowBreak, hidden;
    /**
     * 2 right, 3 centre (used when the form does not centre its lines).
     */
    public short alignment;
    /**
     * 1 = block anchored at the bottom of the form.
     */
    public int type;
    /**
     * 1 emoticon token, 3 takes defaultSelectCommand as fire, 6 radio cell, 13 no menu, 14 tall
     * text.
     */
    public int itemType;
    /**
     * The row ends after this token.
     */
    public boolean lineBreak;
    public boolean focusable;
    public String tagValue;
    public boolean hasTimer;
    public int timerDelay;
    public long timerDue;
    /**
     * The owning form. getWidth reads its width, so it must be set before layout.
     */
    public FormScreen commandList;

    /**
     * -1 (the default) takes the owner's width.
     */
    public int getPreferredWidth() {
        return -1;
    }

    /**
     * -1 (the default) takes the minimum content height.
     */
    public int getPreferredHeight() {
        return -1;
    }

    public int getMinContentWidth() {
        return 0;
    }

    public int getMinContentHeight() {
        return 0;
    }

    /**
     * The form asks for the width before it looks at rowBreak, so a lineBreak token ends its row
     * from the first layout on.
     */
    public int getWidth() {
        if (lineBreak) {
            rowBreak = true;
        }
        int width = getPreferredWidth();
        // Any negative preferred width fills the owner's width, while 0 stays 0.
        return width < 0 ? commandList.getWidth2() : width;
    }

    public int getHeight() {
        int height = getPreferredHeight();
        return height < 0 ? getMinContentHeight() : height;
    }

    public int getSpan() {
        // The span equals the height unless a subclass overrides it.
        return getHeight();
    }

    public void paint(Graphics g, boolean focused, boolean last) {
    }

    public boolean handleKey(int key) {
        // Returning false tells the caller that the key was not used.
        return false;
    }

    public boolean handleKeyInput(int key) {
        return false;
    }

    /**
     * dir is the key that moved the focus here, -2 also when the focus was set by the program.
     */
    public void onEnter(int dir) {
        setFocused(true);
    }

    public void onExit(int dir) {
        setFocused(false);
    }

    public void setFocused(boolean focused) {
    }

    public Command[] getCommands() {
        return null;
    }

    public Command getSecondaryCommand() {
        return null;
    }

    /**
     * True when the item consumed the command.
     */
    public boolean handleCommand(Command command) {
        return false;
    }

    public void fireTimer() {
    }

    public void resetLayout() {
        // Clears any rowBreak set by an earlier layout, except the one a lineBreak token forces.
        rowBreak = lineBreak;
    }
}
