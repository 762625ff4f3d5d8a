/*
 * Builds and paints a form's header row. The factory sets the icon style, focusability and the
 * line break. setText swaps the shown text and asks the owning form to repaint, and paint draws
 * the selection, then the icon, then the text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The main list's header row: the own status icon (style) and the own name.
 */
public final class HeaderItem extends FormItem {
    private HeaderItem(FormScreen f) {
        super(f);
    }

    public static HeaderItem create(FormScreen f, String text, short icon, int width, boolean unused) {
        HeaderItem item = new HeaderItem(f);
        item.style = icon;
        item.focusable = true;
        item.newLine = true;
        item.text = text;
        return item;
    }

    /**
     * twoPart tells that the text holds the name and the status label.
     */
    public void setText(String text, boolean twoPart) {
        this.text = text;
        commandList.repaint();
    }

    public int getPreferredHeight() {
        // Reserves at least 16 pixels of content height, so the icon fits even with a small font,
        // plus 4 pixels for the 2-pixel offset at the top and the space below.
        return Math.max(font.getHeight(), 16) + 4;
    }

    public void paint(Graphics g, boolean focused, boolean last) {
        g.setFont(font);
        g.setColor(FormScreen.foreColor);
        if (focused) {
            fillSelection(g, 0, commandList.getInnerWidth(), getHeight());
        }
        drawImage(g, style, 2, 2, Graphics.TOP | Graphics.LEFT);
        // The text starts at x 21, to the right of the icon drawn at x 2.
        g.drawString(text, 21, 2, Graphics.TOP | Graphics.LEFT);
    }
}
