/*
 * Implements every widget of the forms in one class: a factory sets the private widget kind plus
 * sizes, fonts and flags, and getPreferredHeight, paint, handleKey and handleCommand switch on
 * that kind. Each item keeps its owning form in commandList and uses it for widths, repaints,
 * scrolling, command resets and the symbol overlay. Text for plain text items is pre-wrapped into
 * lines by setText, so font, newLine and the form must be set before setText is called. Fields
 * edit in place from keys or through a phone TextBox. Choices keep selection flags apart from the
 * highlighted row, and the wait icon steps through frames held in the low byte of its image id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * The widgets of the forms, made by the static factories: text rows and words, labels, text
 * fields, choices, buttons, images and icons, the animated wait icon, progress bar, spacers,
 * menu and list rows, symbol and emoticon cells. Image ids are StringUtil.loadImage ids.
 */
public class FormItem extends Item {
    /**
     * Widget kinds for the private switch; each factory sets exactly one.
     */
    private static final int TEXT = 0, FIELD = 1, CHOICE = 2, BUTTON = 3, IMAGE = 4, SPACER = 5,
            PROGRESS = 6, ROW = 7, SYMBOL = 8, RADIO = 9, ANIM = 10;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    /**
     * Text field constraint bits that are the client's own and never reach lcdui.
     */
    private static final int OWN_CONSTRAINTS = 0x1000000 | 0x2000000;

    /**
     * 1 when AppContext.openFormFactor is set by initStatics, else 0.
     */
    public static int navigationMode;

    public String key, hint, label, suffix;
    /**
     * A maxLength of 0 or less means no limit. caretPosition runs from 0 to the text length.
     * selectedPos is the highlighted choice row, separate from the ticked flags. A color of -1
     * means the theme's foreColor.
     */
    public int maxLength, caretPosition, inputMode, variant, color = -1, selectedPos, selectionTextColor = -1;
    public boolean visibleFlag = true, ownerItem;
    public short style = -1;

    private int widget = TEXT;
    protected String text = "";
    /**
     * The rows painted by a TEXT item; setText rebuilds them only for that kind.
     */
    private String[] lines = new String[0];
    protected Font font;
    /**
     * -1 means no fixed width, and getPreferredWidth reports -1 for any newLine item anyway.
     */
    private int fixedWidth = -1;
    /**
     * Used as the height by the kinds that fall into the default case of getPreferredHeight:
     * image, spacer, symbol, emoticon cell and wait icon.
     */
    private int fixedHeight = -1;
    /**
     * Left offset of the first piece of a word from layoutWord; later pieces get 0.
     */
    private int indent;
    /**
     * -1 means no image. For the wait icon, the low 8 bits hold the current frame.
     */
    private int imageId = -1;
    private int constraints;
    private boolean readOnly;
    private int choiceType;
    private String[] choices;
    private boolean[] selected;
    private int[] iconIds;
    private CommandListener buttonListener;
    private Command buttonCommand;
    private int frame;
    private int frameCount;
    private short percent;
    private char symbol;

    /**
     * The owning form becomes commandList, which later supplies widths, repaints and command
     * resets.
     */
    public FormItem(FormScreen owner) {
        commandList = owner;
        font = FormScreen.itemFont;
    }

    public static void initStatics() {
        navigationMode = AppContext.openFormFactor ? 1 : 0;
    }

    // ---- factories ------------------------------------------------------------------------

    public static FormItem createLabel(FormScreen f, String text) {
        // A bold label on its own line in the theme colour.
        return createLabel(f, text, false, true, -1, true, false);
    }

    public static FormItem createLabel(FormScreen f, String text, boolean unused, boolean bold, int color, boolean newLine, boolean unused2) {
        FormItem item = new FormItem(f);
        // Font and newLine are set before setText because setText wraps with them. An inline label
        // is then fixed to its text width so it can share a row.
        item.font = bold ? StringUtil.getLabelFont() : FormScreen.itemFont;
        item.color = color;
        item.newLine = newLine;
        item.setText(text);
        if (!newLine) {
            item.fixedWidth = item.font.stringWidth(item.text);
        }
        return item;
    }

    public static FormItem createTextField(FormScreen f, String label, String text, int constraints, int max) {
        return createTextField(f, label, text, constraints, max, (short) 0);
    }

    public static FormItem createTextField(FormScreen f, String label, String text, int constraints, int max, boolean unused) {
        return createTextField(f, label, text, constraints, max, (short) 0);
    }

    /**
     * type 1 anchors the field at the bottom of the form (the chat input).
     */
    public static FormItem createTextField(FormScreen f, String label, String text, int constraints, int max, short type) {
        FormItem item = new FormItem(f);
        item.widget = FIELD;
        item.label = label;
        item.constraints = constraints;
        item.maxLength = max;
        item.focusable = true;
        item.newLine = true;
        // Type 1 is taken out of the rows (inRows false); setText is called last because for a
        // field it clears the form's commands.
        item.type = type;
        item.inRows = type != 1;
        item.setText(text);
        return item;
    }

    /**
     * type 1 exclusive, 2 multiple; iconIds = {unselected, selected}.
     */
    public static FormItem createChoice(FormScreen f, String label, int type, String[] items, int[] iconIds) {
        FormItem item = new FormItem(f);
        item.widget = CHOICE;
        item.label = label;
        item.choiceType = type;
        item.choices = items == null ? new String[0] : items;
        item.selected = new boolean[item.choices.length];
        item.iconIds = iconIds;
        item.focusable = true;
        item.newLine = true;
        // An exclusive choice starts with its first entry chosen; a multiple choice starts with
        // nothing ticked.
        if (type == 1 && item.choices.length > 0) {
            item.selected[0] = true;
        }
        return item;
    }

    /**
     * Fire on the button runs cmd on listener.
     */
    public static FormItem createButton(FormScreen f, CommandListener listener, Command cmd, int imageId, String label, int unused, boolean unused2) {
        FormItem item = new FormItem(f);
        item.widget = BUTTON;
        item.buttonListener = listener;
        item.buttonCommand = cmd;
        item.imageId = imageId;
        item.setText(label);
        item.focusable = true;
        item.alignment = 3;
        // Text width plus 8 px of padding, widened to the image when the image is wider, e.g. 40
        // px of text and a 50 px image give 50.
        int width = item.font.stringWidth(item.text) + 8;
        Image image = StringUtil.loadImage(imageId);
        if (image != null && image.getWidth() > width) {
            width = image.getWidth();
        }
        item.fixedWidth = width;
        return item;
    }

    /**
     * One text row per wrapped line; the second flag centres the rows.
     */
    public static Item[] createTextItems(FormScreen f, String text, Font font, boolean unused, boolean centre, int color, boolean unused2, boolean unused3, boolean unused4) {
        if (text == null) {
            return null;
        }
        // Each wrapped row becomes a separate single-line item, so rows lay out and scroll one by
        // one; null text gives null rather than an empty array.
        String[] rows = wrap(text, font, textWidth(f));
        Item[] items = new Item[rows.length];
        for (int i = 0; i < rows.length; i++) {
            FormItem item = new FormItem(f);
            item.font = font;
            item.color = color;
            item.newLine = true;
            item.text = rows[i];
            item.lines = new String[] { rows[i] };
            if (centre) {
                item.alignment = 3;
            }
            items[i] = item;
        }
        return items;
    }

    /**
     * One item; with wrap the text is broken into lines of at most width pixels, else it is cut.
     */
    public static FormItem createText(FormScreen f, String text, Font font, boolean unused, int color, boolean unused2, boolean unused3, boolean wrap, int width, boolean unused4) {
        FormItem item = new FormItem(f);
        item.font = font;
        item.color = color;
        item.text = text == null ? "" : text;
        item.fixedWidth = width;
        // With wrap, fixedWidth stays the requested width. Without it, the text is cut to fit and
        // fixedWidth shrinks to the cut text's width.
        if (wrap) {
            item.lines = wrap(item.text, font, width);
        } else {
            item.lines = new String[] { FormScreen.truncateText(font, item.text, width) };
            item.fixedWidth = font.stringWidth(item.lines[0]);
        }
        return item;
    }

    public static FormItem newAlertText(FormScreen f, String text, Font font, boolean unused, int color, boolean unused2, boolean unused3, boolean unused4, int width, boolean unused5, boolean unused6) {
        // Wrapped 4 px narrower than asked, then made a full-width row by clearing the fixed
        // width.
        FormItem item = createText(f, text, font, false, color, false, false, true, width - 4, false);
        item.fixedWidth = -1;
        item.newLine = true;
        return item;
    }

    public static FormItem newTextArea(FormScreen f, String text, boolean unused, boolean unused2, int unused3, boolean unused4, int unused5, boolean unused6) {
        FormItem item = createText(f, text, FormScreen.itemFont, false, -1, false, false, true, textWidth(f), false);
        item.fixedWidth = -1;
        item.newLine = true;
        return item;
    }

    public static FormItem createSpacer(FormScreen f, int height, boolean unused) {
        // Without a width the spacer takes a line of its own.
        FormItem item = createSpacer(f, height, -1, unused);
        item.newLine = true;
        return item;
    }

    public static FormItem createSpacer(FormScreen f, int height, int width, boolean unused) {
        FormItem item = new FormItem(f);
        item.widget = SPACER;
        // A negative height becomes 0.
        item.fixedHeight = height < 0 ? 0 : height;
        item.fixedWidth = width;
        return item;
    }

    /**
     * A centred image on its own line; inRows false makes it a fixed item (the form header). A
     * missing image gives an item of no size.
     */
    public static FormItem createImageItem(FormScreen f, int id, String alt, boolean inRows) {
        FormItem item = new FormItem(f);
        item.widget = IMAGE;
        item.imageId = id;
        item.newLine = true;
        item.inRows = inRows;
        item.alignment = 3;
        Image image = StringUtil.loadImage(id);
        item.fixedHeight = image == null ? 0 : image.getHeight();
        return item;
    }

    /**
     * An inline token showing frame frames[index] of the strip.
     */
    public static FormItem createImageItem(FormScreen f, int stripId, String alt, int index, int[] frames, boolean unused, boolean unused2, boolean unused3) {
        // Uses frames[index] when the table covers the index, otherwise the index itself. The
        // frame replaces the strip id's low byte; e.g. a strip id with low byte 0 and frame 3
        // gives that id plus 3.
        int frame = frames != null && index >= 0 && index < frames.length ? frames[index] : index;
        return createIcon(f, (stripId & ~0xFF) | (frame & 0xFF), alt, 0, 1, false, false, false);
    }

    public static FormItem createIcon(FormScreen f, int id, String alt, int unused, int unused2, boolean unused3, boolean unused4, boolean unused5) {
        FormItem item = new FormItem(f);
        item.widget = IMAGE;
        item.imageId = id;
        Image image = StringUtil.loadImage(id);
        // One extra pixel of width leaves a gap after an inline icon; a missing image yields a 0
        // by 0 item.
        item.fixedWidth = image == null ? 0 : image.getWidth() + 1;
        item.fixedHeight = image == null ? 0 : image.getHeight();
        return item;
    }

    /**
     * The animated wait icon: the form timer steps its frames every frameMs until
     * setComplete(true).
     */
    public static FormItem newIconItem(FormScreen f, int id, int frameCount, int unused, int unused2, int frameMs, boolean unused3) {
        // Clearing the low byte starts the animation at frame 0.
        FormItem item = createImageItem(f, id & ~0xFF, null, true);
        item.widget = ANIM;
        item.frameCount = frameCount;
        // Only animates with more than one frame and a positive delay; the first step is due one
        // delay from now.
        item.hasTimer = frameCount > 1 && frameMs > 0;
        item.timerDelay = frameMs;
        item.timerDue = System.currentTimeMillis() + frameMs;
        return item;
    }

    public static FormItem createProgress(FormScreen f, short percent, String text) {
        FormItem item = new FormItem(f);
        item.widget = PROGRESS;
        item.newLine = true;
        item.percent = percent;
        item.setText(text);
        return item;
    }

    /**
     * The title row of the command popup.
     */
    public static FormItem createHeaderItem(FormScreen f, String text, int unused) {
        return createLabel(f, text);
    }

    public static FormItem createTitleItem(FormScreen f, String text) {
        return createLabel(f, text);
    }

    public static FormItem createMenuItem(FormScreen f, String text) {
        return newChoiceItem(f, text, false);
    }

    public static FormItem newMessageItem(FormScreen f, String text, boolean unused, short unused2) {
        return newChoiceItem(f, text, false);
    }

    public static FormItem newCheckItem(FormScreen f, String text, short iconId) {
        // Stored as imageId, so the row paints the icon left of its text.
        FormItem item = newChoiceItem(f, text, false);
        item.imageId = iconId;
        return item;
    }

    public static FormItem newChoiceItem(FormScreen f, String text, boolean unused) {
        FormItem item = new FormItem(f);
        item.widget = ROW;
        item.newLine = true;
        item.focusable = true;
        item.setText(text);
        return item;
    }

    public static FormItem createSymbolCell(FormScreen f, Character c, boolean unused, boolean unused2, int height, int width, boolean selectable) {
        FormItem item = new FormItem(f);
        item.widget = SYMBOL;
        // c must not be null, since its char value is read here.
        item.symbol = c.charValue();
        item.text = String.valueOf(item.symbol);
        item.fixedHeight = height;
        item.fixedWidth = width;
        item.focusable = selectable;
        return item;
    }

    /**
     * A cell of the emoticon menu showing emoticon index.
     */
    public static FormItem newRadioItem(FormScreen f, int stripId, String[] names, int index, int count, boolean unused, boolean unused2, boolean unused3) {
        FormItem item = createImageItem(f, stripId, null, index, StringUtil.emoticonImages, false, false, false);
        item.widget = RADIO;
        item.itemType = 6;
        item.focusable = true;
        // Padding of 7 and 6 px around the image leaves room for the selection fill, and paint
        // draws the image at 3,3.
        item.fixedWidth += 7;
        item.fixedHeight += 6;
        // The text carries the emoticon's index, in StringUtil.toText form.
        item.text = StringUtil.toText(index);
        return item;
    }

    /**
     * Appends the items of one word (pieces of it when it is wider than maxWidth) and returns
     * their number; indent is left free before the first piece.
     */
    public static int layoutWord(FormScreen f, Vector out, Font font, String word, boolean selectable, int color, boolean unused, boolean unused2, boolean unused3, int indent, boolean unused4, int maxWidth, char unused5, boolean unused6) {
        // An empty word adds nothing and returns 0.
        int count = 0;
        while (word.length() > 0) {
            int length = word.length();
            // When indent plus the word is wider than maxWidth, the piece is cut to what fits
            // after the indent. For example, with maxWidth 100 and indent 20 the first piece may
            // take 80 px and the rest continues with indent 0. fit returns at least one character,
            // so the loop always advances even when no room is left.
            if (indent + font.stringWidth(word) > maxWidth) {
                length = fit(word, font, maxWidth - indent);
            }
            FormItem item = new FormItem(f);
            item.font = font;
            item.color = color;
            item.focusable = selectable;
            item.indent = indent;
            item.text = word.substring(0, length);
            item.lines = new String[] { item.text };
            item.fixedWidth = indent + font.stringWidth(item.text);
            out.addElement(item);
            count++;
            word = word.substring(length);
            indent = 0;
        }
        return count;
    }

    // ---- text ---------------------------------------------------------------------------

    public String getText() {
        // A choice reports the text of its chosen entry, or "" when nothing is chosen.
        if (widget == CHOICE) {
            int i = getSelectedIndex();
            return i < 0 ? "" : choices[i];
        }
        return text;
    }

    public void setText(String text) {
        // null becomes "", and the caret moves to the end.
        this.text = text == null ? "" : text;
        if (widget == TEXT) {
            // Items on their own line wrap to the form's text width; inline items keep one
            // unwrapped line.
            lines = newLine ? wrap(this.text, font, textWidth(commandList)) : new String[] { this.text };
        }
        caretPosition = this.text.length();
        if (widget == FIELD) {
            // the commands of a form can depend on whether its input is empty
            commandList.clearCommands();
        }
    }

    /**
     * Inserts at pos (clamped to the text) and leaves the caret after the insert; text beyond
     * maxLength is dropped.
     */
    public void insert(String s, int pos) {
        // A position outside the text appends at the end.
        if (pos < 0 || pos > text.length()) {
            pos = text.length();
        }
        String value = text.substring(0, pos) + s + text.substring(pos);
        int caret = pos + s.length();
        // Example: text "abc", pos 1 and s "XY" give "aXYbc" with the caret at 3; with maxLength 4
        // the text becomes "aXYb" and the caret stays 3.
        if (maxLength > 0 && value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        setText(value);
        // Restored after setText, which had moved the caret to the end.
        caretPosition = Math.min(caret, text.length());
    }

    public void reset() {
        setText("");
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * 0 or less means no limit.
     */
    public void setMaxLength(int max) {
        maxLength = max;
    }

    public void setAutoComplete(boolean on) {
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    // ---- choices ------------------------------------------------------------------------

    public void setSelected(int index, boolean on) {
        // Indexes out of range, or an item without choices, are ignored.
        if (selected == null || index < 0 || index >= selected.length) {
            return;
        }
        // In an exclusive choice, switching an entry on clears all others and moves the highlight
        // there; switching one off does nothing, so one entry stays chosen.
        if (choiceType == 1) {
            if (on) {
                for (int i = 0; i < selected.length; i++) {
                    selected[i] = i == index;
                }
                selectedPos = index;
            }
        } else {
            selected[index] = on;
        }
    }

    public boolean isSelected(int index) {
        return selected != null && index >= 0 && index < selected.length && selected[index];
    }

    public void setSelectedFlags(boolean[] flags) {
        // Entries of flags beyond the choice count fall to setSelected's range check and are
        // ignored.
        for (int i = 0; i < flags.length; i++) {
            setSelected(i, flags[i]);
        }
    }

    /**
     * The chosen entry; for a multiple choice the first ticked one; -1 when none.
     */
    public int getSelectedIndex() {
        if (selected != null) {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int getItemCount() {
        return choices == null ? 0 : choices.length;
    }

    /**
     * The index must be within 0 to getItemCount() - 1.
     */
    public String getItemAt(int index) {
        return choices[index];
    }

    // ---- progress and animation -----------------------------------------------------------

    public void setProgress(short percent, String text) {
        this.percent = percent;
        setText(text);
        // Repaints the whole form so the new bar width and text show at once.
        commandList.repaint();
    }

    public void setComplete(boolean complete) {
        // Only stops the animation; false has no effect.
        if (complete) {
            hasTimer = false;
        }
    }

    public void fireTimer() {
        // Frames wrap modulo frameCount, e.g. with 4 frames 0, 1, 2, 3, 0. The next step is timed
        // from now, so late ticks do not pile up.
        frame = (frame + 1) % frameCount;
        imageId = (imageId & ~0xFF) | frame;
        timerDue = System.currentTimeMillis() + timerDelay;
    }

    // ---- focus, keys and commands -----------------------------------------------------------

    public void setFocus(boolean focused) {
    }

    public void setFocused(boolean focused) {
        setFocus(focused);
    }

    public void onEnter(int dir) {
        // dir -1 puts the highlight on the last row, any other value on the first.
        if (widget == CHOICE && choices.length > 0) {
            selectedPos = dir == -1 ? choices.length - 1 : 0;
        }
        super.onEnter(dir);
    }

    public boolean handleKey(int key) {
        // A read-only field handles no keys and returns false for all of them.
        if (widget == FIELD && !readOnly) {
            // Key 42, '*', opens the symbol overlay instead of being typed, because this test
            // comes before the printable-character test.
            if (key == 42) {
                FormScreen.showSymbolOverlay(commandList, this, 3);
                return true;
            }
            if (key >= 32) {
                insert(String.valueOf((char) key), caretPosition);
                return true;
            }
            // 8 and -8 delete the character before the caret; at position 0 the key is still
            // consumed.
            if (key == 8 || key == -8) {
                if (caretPosition > 0) {
                    int caret = caretPosition - 1;
                    setText(text.substring(0, caret) + text.substring(caretPosition));
                    caretPosition = caret;
                }
                return true;
            }
        } else if (widget == CHOICE) {
            // At the first or last row the move is not handled, so the form can move focus off the
            // choice. Otherwise the new row's span, label height plus rows above, is scrolled into
            // view.
            if (key == -1 && selectedPos > 0 || key == -2 && selectedPos < choices.length - 1) {
                selectedPos += key == -1 ? -1 : 1;
                int row = rowHeight();
                int top = itemY + labelHeight() + selectedPos * row;
                commandList.ensureVisibleRange(top, top + row);
                return true;
            }
            if (key == -5 && choices.length > 0) {
                // Select always switches an exclusive entry on and flips a multiple one;
                // updateItem refreshes the form.
                setSelected(selectedPos, choiceType == 1 || !selected[selectedPos]);
                commandList.updateItem(this, true);
                return true;
            }
        } else if (widget == BUTTON && key == -5) {
            buttonListener.handleCommand(buttonCommand, this, commandList);
            return true;
        } else if (widget == SYMBOL && key == -5) {
            pickSymbol();
            return true;
        }
        // Unhandled keys return false so the caller can use them.
        return false;
    }

    public Command[] getCommands() {
        if (widget == FIELD && !readOnly) {
            // An editable field offers only the default select command, which handleCommand turns
            // into opening the editor.
            return new Command[] { FormScreen.defaultSelectCommand };
        }
        return null;
    }

    /**
     * A field opens the phone's editor for its Edit command; a symbol cell takes the overlay's
     * select and back commands.
     */
    public boolean handleCommand(Command command) {
        if (widget == FIELD && !readOnly && command == FormScreen.defaultSelectCommand) {
            openEditor();
            return true;
        }
        if (widget == SYMBOL) {
            if (command == FormScreen.backCommand) {
                pickSymbol();
                return true;
            }
            if (command == FormScreen.closeCommand) {
                FormScreen.hideSymbolOverlay();
                return true;
            }
        }
        return false;
    }

    private void pickSymbol() {
        // The form's ownerItem is the field the overlay was opened for; the symbol goes in at its
        // caret, is also passed to onChar, and the overlay closes.
        FormItem target = commandList.ownerItem;
        if (target != null) {
            target.insert(String.valueOf(symbol), target.caretPosition);
        }
        AppBase.current.onChar(symbol);
        FormScreen.hideSymbolOverlay();
    }

    private void openEditor() {
        TextBox box;
        // With no limit, the editor gets 256 characters. The text is cut to that size first, since
        // a TextBox rejects text longer than its maximum.
        int max = maxLength > 0 ? maxLength : 256;
        String value = StringUtil.limit(text, max);
        // The title is the label, else the hint, else "".
        String title = StringUtil.isEmpty(label) ? (hint == null ? "" : hint) : label;
        try {
            box = new TextBox(title, value, max, constraints & ~OWN_CONSTRAINTS);
        } catch (IllegalArgumentException e) {
            // If lcdui rejects the constraints, the box is retried keeping only the password flag
            // (TextField.PASSWORD, 0x10000).
            box = new TextBox(title, value, max, constraints & 0x10000);
        }
        showEditor(box);
    }

    private void showEditor(final TextBox box) {
        final Command ok = new Command(Strings.get(36), Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(Strings.get(34), Command.CANCEL, 1));
        box.setCommandListener(new javax.microedition.lcdui.CommandListener() {
            public void commandAction(Command command, javax.microedition.lcdui.Displayable d) {
                // OK copies the edited text through setText, putting the caret at the end and
                // clearing the form's commands. Both commands then show the form again.
                if (command == ok) {
                    setText(box.getString());
                    commandList.updateItem(FormItem.this, true);
                }
                ScreenRenderer.show(commandList);
            }
        });
        AppBase.current.display.setCurrent(box);
    }

    // ---- size -----------------------------------------------------------------------------

    public int getPreferredWidth() {
        // -1 asks for the full row width.
        return newLine ? -1 : fixedWidth;
    }

    public int getPreferredHeight() {
        Font f = font;
        switch (widget) {
        case FIELD:
            // The label row, the font, and 6 px for the box outline, e.g. a 12 px label with a 14
            // px font gives 32.
            return labelHeight() + f.getHeight() + 6;
        case CHOICE:
            return labelHeight() + choices.length * rowHeight();
        case BUTTON:
            Image image = StringUtil.loadImage(imageId);
            // The taller of the image and the padded text, plus 4 px of margin.
            return Math.max(image == null ? 0 : image.getHeight(), f.getHeight() + 4) + 4;
        case PROGRESS:
            // The bar takes the top 12 px and the text sits below it, matching paint.
            return 12 + f.getHeight();
        case ROW:
            return Math.max(f.getHeight(), iconHeight(imageId)) + 4;
        case TEXT:
            return lines.length * f.getHeight();
        default:
            return fixedHeight;
        }
    }

    private int labelHeight() {
        return StringUtil.isEmpty(label) ? 0 : StringUtil.getSmallFont().getHeight();
    }

    private int rowHeight() {
        // Uses the height of the unselected icon only, plus 2 px between rows.
        return Math.max(font.getHeight(), iconIds == null ? 0 : iconHeight(iconIds[0])) + 2;
    }

    protected static int iconHeight(int id) {
        // A negative id returns 0 without loading anything.
        Image image = id < 0 ? null : StringUtil.loadImage(id);
        return image == null ? 0 : image.getHeight();
    }

    /**
     * The width text rows may take on form f.
     */
    static int textWidth(FormScreen f) {
        // Without a form, the full screen width is used; otherwise the form width less its
        // scrollbar and 4 px.
        return f == null ? ScreenRenderer.getScreenWidth() : f.getWidth2() - f.scrollbarWidth() - 4;
    }

    /**
     * Breaks text at new lines and, between words where it can, into lines of at most width.
     */
    static String[] wrap(String text, Font font, int width) {
        // Each newline-separated segment wraps on its own. A width of 0 or less disables wrapping,
        // empty text gives one empty line, and a trailing newline gives a trailing empty line.
        Vector out = new Vector();
        String rest = text == null ? "" : text;
        while (true) {
            int nl = rest.indexOf('\n');
            String line = nl < 0 ? rest : rest.substring(0, nl);
            while (width > 0 && font.stringWidth(line) > width) {
                int end = fit(line, font, width);
                // Cuts at the last space at or before the fitting length, else mid-word. Example:
                // if "hello wo" fits, "hello world" gives "hello", then "world" after trimming. A
                // space at index 0 is not used, so every cut takes at least one character and the
                // loop ends.
                int space = line.lastIndexOf(' ', end);
                int cut = space > 0 ? space : end;
                out.addElement(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            out.addElement(line);
            if (nl < 0) {
                break;
            }
            rest = rest.substring(nl + 1);
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /**
     * How many leading characters fit in width; at least one.
     */
    private static int fit(String s, Font font, int width) {
        // Starting at 1 means a character wider than width still forms a line of its own.
        int n = 1;
        while (n < s.length() && font.substringWidth(s, 0, n + 1) <= width) {
            n++;
        }
        return n;
    }

    // ---- painting ---------------------------------------------------------------------------

    private int innerWidth() {
        // Full-line and unsized items take the form's inner width; the others take their fixed
        // width.
        return newLine || fixedWidth < 0 ? commandList.getInnerWidth() : fixedWidth;
    }

    private int textColor() {
        return color == -1 ? FormScreen.foreColor : color;
    }

    /**
     * Leaves the selection text colour set, so the text drawn next shows on the fill.
     */
    protected void fillSelection(Graphics g, int y, int width, int height) {
        g.setColor(FormScreen.selectionColor);
        g.fillRect(0, y, width, height);
        g.setColor(selectionTextColor == -1 ? FormScreen.selectionTextColor : selectionTextColor);
    }

    protected static void drawImage(Graphics g, int id, int x, int y, int anchor) {
        Image image = id < 0 ? null : StringUtil.loadImage(id);
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Drawing is relative to the item's top-left corner. Font and normal colour are set first, and
     * the selection fill may change the colour afterwards.
     */
    public void paint(Graphics g, boolean focused, boolean last) {
        int width = innerWidth();
        int height = getHeight();
        g.setFont(font);
        g.setColor(textColor());
        switch (widget) {
        case TEXT:
            // Only focusable text shows the selection; centred lines use (width minus line width)
            // / 2, the others start at the indent.
            if (focused && focusable) {
                fillSelection(g, 0, width, height);
            }
            for (int i = 0; i < lines.length; i++) {
                int x = alignment == 3 ? (width - font.stringWidth(lines[i])) / 2 : indent;
                g.drawString(lines[i], x, i * font.getHeight(), TOP_LEFT);
            }
            break;
        case FIELD:
            paintField(g, focused, width);
            break;
        case CHOICE:
            paintChoice(g, focused, width);
            break;
        case BUTTON:
            drawImage(g, imageId, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
            if (focused) {
                g.setColor(FormScreen.highlightStrokeColor);
                g.drawRect(0, 0, width - 1, height - 1);
            }
            // Colour is reset because the focus outline changed it.
            g.setColor(textColor());
            g.drawString(text, width / 2, (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            break;
        case PROGRESS:
            g.setColor(FormScreen.dividerColor);
            g.drawRect(10, 2, width - 21, 7);
            g.setColor(FormScreen.accentColor);
            // The fill is scaled by the percent clamped to 0 to 100, e.g. width 122 gives a 100 px
            // track and 45 percent fills 45 px.
            g.fillRect(11, 3, (width - 22) * Math.min(100, Math.max(0, (int) percent)) / 100, 6);
            g.setColor(textColor());
            g.drawString(text, width / 2, 12, Graphics.TOP | Graphics.HCENTER);
            break;
        case ROW:
            if (focused) {
                fillSelection(g, 0, width, height);
            }
            int x = 2;
            if (imageId >= 0) {
                drawImage(g, imageId, x, 2, TOP_LEFT);
                // Text starts after the icon, advanced by the icon's height plus 3 px.
                x += iconHeight(imageId) + 3;
            }
            g.drawString(text, x, 2, TOP_LEFT);
            break;
        case SYMBOL:
            if (focused) {
                fillSelection(g, 0, fixedWidth, fixedHeight);
            }
            g.drawString(text, fixedWidth / 2, (fixedHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            break;
        case RADIO:
            if (focused) {
                fillSelection(g, 0, fixedWidth, fixedHeight);
            }
            drawImage(g, imageId, 3, 3, TOP_LEFT);
            break;
        case IMAGE:
        case ANIM:
            if (newLine) {
                drawImage(g, imageId, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawImage(g, imageId, 0, 0, TOP_LEFT);
            }
            break;
        default:
            break;
        }
    }

    private void paintField(Graphics g, boolean focused, int width) {
        int y = labelHeight();
        if (y > 0) {
            g.setFont(StringUtil.getSmallFont());
            g.drawString(label, 2, 0, TOP_LEFT);
            g.setFont(font);
        }
        int boxHeight = font.getHeight() + 4;
        g.setColor(0xFFFFFF);
        // A white box one font height plus 4 px tall; focus draws a second outline 1 px outside
        // it.
        g.fillRect(1, y + 1, width - 3, boxHeight);
        g.setColor(focused ? FormScreen.highlightStrokeColor : FormScreen.scrollOutlineColor);
        g.drawRect(1, y + 1, width - 3, boxHeight);
        if (focused) {
            g.drawRect(0, y, width - 1, boxHeight + 2);
        }
        String shown = text;
        // With the password flag (0x10000), the text is shown as stars of the same length.
        if ((constraints & 0x10000) != 0) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                stars.append('*');
            }
            shown = stars.toString();
        }
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // The clip is saved, narrowed to the inside of the box, and restored at the end, so long
        // text cannot spill onto other items.
        g.clipRect(3, y + 2, width - 7, boxHeight - 2);
        int room = width - 8;
        int caretX = font.substringWidth(shown, 0, Math.min(caretPosition, shown.length()));
        // When the caret lies beyond the room, the text shifts left to keep it visible. For
        // example, with 100 px of room and the caret at 130 px, x becomes -27 and the caret is
        // drawn at 103.
        int x = 3 + Math.min(0, room - caretX);
        // The hint shows in the divider colour only while the field is empty.
        if (shown.length() == 0 && !StringUtil.isEmpty(hint)) {
            g.setColor(FormScreen.dividerColor);
            g.drawString(hint, x, y + 3, TOP_LEFT);
        } else {
            g.setColor(FormScreen.foreColor);
            g.drawString(shown, x, y + 3, TOP_LEFT);
        }
        if (!StringUtil.isEmpty(suffix)) {
            g.setColor(FormScreen.dividerColor);
            g.drawString(suffix, x + font.stringWidth(shown) + 1, y + 3, TOP_LEFT);
        }
        if (focused && !readOnly) {
            g.setColor(FormScreen.foreColor);
            g.drawLine(x + caretX, y + 3, x + caretX, y + 2 + font.getHeight());
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintChoice(Graphics g, boolean focused, int width) {
        // Rows start below the label and advance by rowHeight, the same sizes handleKey uses to
        // scroll the highlighted row into view.
        int y = labelHeight();
        if (y > 0) {
            g.setFont(StringUtil.getSmallFont());
            g.drawString(label, 2, 0, TOP_LEFT);
            g.setFont(font);
        }
        int row = rowHeight();
        for (int i = 0; i < choices.length; i++) {
            g.setColor(textColor());
            if (focused && i == selectedPos) {
                fillSelection(g, y, width, row);
            }
            int x = 2;
            if (iconIds != null) {
                // The icon shows whether the entry is ticked; the highlight shows where
                // selectedPos is, and only while the item has focus.
                int id = iconIds[selected[i] ? 1 : 0];
                drawImage(g, id, x, y + 1, TOP_LEFT);
                x += iconHeight(id) + 3;
            }
            g.drawString(choices[i], x, y + 1, TOP_LEFT);
            y += row;
        }
    }
}
