/*
 * Holds a menu's rows and soft-key commands and turns key presses into a pending result. setup
 * sizes the row arrays, addItem and addText fill them, resize centres the box and wraps every row,
 * and prepare or show sets the highlight. handleKey moves the highlight or stores a result, and
 * update hands that result out once and clears it. paint draws the box, title, wrapped rows and
 * soft-key labels, then resets the clip to the full screen. A row filled after the last resize has
 * no wrapped lines and is not painted.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or dialog box: a title, numbered rows (selectable items or static text) and two soft
 * keys bound to commands. A chosen item or command is kept as the result of the next update.
 */
public class Menu {
    public int selectedIndex = -1;
    public int inputMode;
    public boolean modal;

    // Milliseconds since the last menu switch
    public static int elapsed;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static final int TYPE_LIST = 0;

    private int type;
    private String title;
    /**
     * texts, actions, selectable and lines are parallel arrays indexed by row.
     */
    private String[] texts = new String[0];
    private int[] actions = new int[0];
    private boolean[] selectable = new boolean[0];
    private String[][] lines = new String[0][];
    // Commands bound to the left and right soft keys; command 0 selects the highlighted item.
    private int[] commands = {-1, -1};
    private int[] result;
    private int x;
    private int y;
    private int width;
    private int height;

    public Menu() {
    }

    // type 0 = list, 1 = text panel, 2 = dialog
    public void setup(int type, int rows, int style) {
        this.type = type;
        title = null;
        texts = new String[rows];
        actions = new int[rows];
        selectable = new boolean[rows];
        lines = new String[rows][];
        commands = new int[] {-1, -1};
        selectedIndex = -1;
        result = null;
    }

    public void setTitle(String text, Image icon, int flag) {
        title = text;
    }

    // flag 0 = a selectable item with action, 1 = a static row
    public void addItem(int row, int flag, String text, Loader image, int action) {
        texts[row] = text;
        actions[row] = action;
        // A row with null text is never selectable.
        selectable[row] = flag == 0 && text != null;
    }

    public void addText(int row, int flag, String text, int extra) {
        texts[row] = text;
        selectable[row] = false;
    }

    public void setAttribute(int cmdId, int softKey) {
        commands[softKey] = cmdId;
    }

    // Centres a w x h box on the screen and wraps every row to its width.
    public void resize(int w, int h) {
        width = w;
        height = h;
        x = (Display.getWidth() - w) / 2;
        y = (Display.getHeight() - h) / 2;
        for (int i = 0; i < texts.length; i++) {
            // Wrapping to w - 8 matches the 4-pixel inset that paint uses on each side.
            lines[i] = wrap(texts[i], w - 8);
        }
    }

    /**
     * Greedy wrap on single spaces: a word joins the current line unless the line is already
     * non-empty and the joined width would exceed w. A word wider than w therefore sits alone on
     * an overlong line. null gives no lines, and an empty string gives one empty line.
     */
    private static String[] wrap(String text, int w) {
        Vector out = new Vector();
        if (text != null) {
            String line = "";
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf(' ', start);
                if (end < 0) {
                    end = text.length();
                }
                String word = text.substring(start, end);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(joined) > w) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                start = end + 1;
            }
            out.addElement(line);
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    // Highlights the first selectable row, or none.
    public void prepare() {
        selectedIndex = -1;
        // The loop stops at the first selectable row.
        for (int i = 0; i < selectable.length && selectedIndex < 0; i++) {
            if (selectable[i]) {
                selectedIndex = i;
            }
        }
    }

    public void reset() {
        result = null;
    }

    // Coming back to a menu keeps its highlight.
    public void show() {
        if (selectedIndex < 0) {
            prepare();
        }
    }

    // {1, action} for a chosen item, {0, command} for a soft command; each is returned once.
    public int[] update(int deltaMs) {
        // Clearing result makes each choice come back from update only once.
        elapsed += deltaMs;
        int[] r = result;
        result = null;
        return r;
    }

    public void handleKey(int keyCode, int eventType) {
        int a = Display.toAction(keyCode);
        // In a list, actions '2' and '8' on event 0 or 2 move the highlight up or down, wrapping
        // and skipping static rows. The loop ends because a highlight implies at least one
        // selectable row. With three rows, row 1 static and row 2 highlighted, '8' goes to row 0.
        if ((eventType == 0 || eventType == 2) && type == TYPE_LIST && selectedIndex >= 0) {
            if (a == '2' || a == '8') {
                int step = a == '2' ? -1 : 1;
                int i = selectedIndex;
                do {
                    i = (i + step + texts.length) % texts.length;
                } while (!selectable[i]);
                selectedIndex = i;
                return;
            }
        }
        // Event 3 with key code 1 counts as '5'; any other event except 0 is ignored.
        if (eventType == 3 && keyCode == 1) {
            a = '5';
        } else if (eventType != 0) {
            return;
        }
        if (a == '5') {
            if (type == TYPE_LIST && selectedIndex >= 0) {
                result = new int[] {1, actions[selectedIndex]};
            } else {
                command(0);
            }
        } else if (a == -6) {
            command(0);
        } else if (a == -7) {
            command(1);
        }
    }

    private void command(int softKey) {
        int cmd = commands[softKey];
        // Command 0 chooses the highlighted item if there is one, and a positive command returns
        // {0, cmd}. An unbound key (-1) does nothing.
        if (cmd == 0) {
            if (selectedIndex >= 0) {
                result = new int[] {1, actions[selectedIndex]};
            }
        } else if (cmd > 0) {
            result = new int[] {0, cmd};
        }
    }

    public void paint(Graphics g, int dx, int dy) {
        int bx = x + dx;
        int by = y + dy;
        int fh = font.getHeight();
        g.setClip(bx, by, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(bx, by, width, height);
        g.setColor(0);
        // The border is drawn only when the box is smaller than the screen.
        if (width < Display.getWidth() || height < Display.getHeight()) {
            g.drawRect(bx, by, width - 1, height - 1);
        }
        g.setFont(font);
        int ty = by + 2;
        if (title != null) {
            g.drawString(title, bx + width / 2, ty, Graphics.TOP | Graphics.HCENTER);
            ty += fh + 1;
            g.drawLine(bx + 2, ty, bx + width - 3, ty);
            ty += 3;
        }
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] == null) {
                continue;
            }
            g.setColor(0);
            if (i == selectedIndex) {
                // The highlight bar covers all of the row's wrapped lines.
                g.fillRect(bx + 2, ty, width - 4, lines[i].length * fh);
                g.setColor(0xFFFFFF);
            }
            for (int j = 0; j < lines[i].length; j++) {
                g.drawString(lines[i][j], bx + 4, ty, Graphics.TOP | Graphics.LEFT);
                ty += fh;
            }
        }
        g.setColor(0);
        String left = Display.commandLabel(commands[0]);
        String right = Display.commandLabel(commands[1]);
        // A label is drawn only when Display.commandLabel returns one.
        if (left != null) {
            g.drawString(left, bx + 3, by + height - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, bx + width - 3, by + height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.setClip(0, 0, Display.getWidth(), Display.getHeight());
    }
}
