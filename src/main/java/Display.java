/*
 * Gives the game static access to the canvas set by AppHost: its size, game actions and repaint,
 * plus texts from a resource file, images by number, soft-key commands, key-repeat state and small
 * saved records. Commands are registered with a label text id, and showMenu appends them to the
 * bar in the order shown; reset empties the bar for the next screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The platform facade of the game: screen size, text and image tables, keys, the soft-key command
 * bar, the stored records and repaint.
 */
public final class Display {
    /**
     * Set by AppHost.startApp; size, game-action and repaint calls need it first.
     */
    static Canvas canvas;
    /**
     * Key code last pressed and not yet released, or 0; AppHost passes repeats only for this key.
     */
    static int heldKey;

    private static Hashtable texts;
    // Command id -> label text id
    private static Hashtable commands = new Hashtable();
    private static Vector bar = new Vector();
    // 3 = sound on, 0 = off
    private static int option = 3;

    private Display() {
    }

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    public static String getText(int id) {
        // Texts load on first use; a missing file leaves an empty table, so every later lookup
        // returns null.
        if (texts == null) {
            try {
                loadTexts();
            } catch (IOException e) {
                texts = new Hashtable();
            }
        }
        return (String) texts.get(new Integer(id));
    }

    // One "id=text" per line; lines without '=' are skipped.
    static void loadTexts() throws IOException {
        InputStream in = Display.class.getResourceAsStream("/dcwind/text.txt");
        if (in == null) {
            throw new IOException("/dcwind/text.txt");
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = in.read()) != -1) {
                buf.write(b);
            }
        } finally {
            in.close();
        }
        // Bytes are read as the platform's default encoding.
        String all = new String(buf.toByteArray());
        Hashtable table = new Hashtable();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            // eq > 0 skips lines with an empty id; a line "12=Play" stores "Play" under 12, and
            // text after the first '=' is kept with its spaces.
            if (eq > 0) {
                try {
                    table.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
                } catch (NumberFormatException e) {
                }
            }
            start = end + 1;
        }
        texts = table;
    }

    public static Image getImage(int id) {
        if (id < 0) {
            return null;
        }
        try {
            // Image id 7 loads "/dcwind/7.png"; a missing image gives null.
            return Image.createImage("/dcwind/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    // Only the label is shown; the icon and kind are not drawn.
    public static void registerIcon(int cmdId, int textId, Image icon, int kind) {
        commands.put(new Integer(cmdId), new Integer(textId));
    }

    static String commandLabel(int cmdId) {
        Integer textId = (Integer) commands.get(new Integer(cmdId));
        // An unknown command, or a label id with no text, gives null.
        return textId == null ? null : getText(textId.intValue());
    }

    // A key still held from the previous screen stops repeating.
    public static void resetKeys() {
        heldKey = 0;
    }

    public static void reset() {
        bar.removeAllElements();
    }

    // The first command shown goes to the left soft key, the second to the right one.
    public static void showMenu(int cmdId, int flag) {
        bar.addElement(new Integer(cmdId));
    }

    static int barCommand(int slot) {
        // An empty slot answers -1.
        return slot < bar.size() ? ((Integer) bar.elementAt(slot)).intValue() : -1;
    }

    // Digits and soft keys stay as they are; game actions become the digit of the same direction.
    public static int toAction(int keyCode) {
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        int action;
        try {
            // getGameAction may throw for a code that is not a key, which is then passed through
            // unchanged.
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return keyCode;
        }
        switch (action) {
            case Canvas.UP:
                return '2';
            case Canvas.DOWN:
                return '8';
            case Canvas.LEFT:
                return '4';
            case Canvas.RIGHT:
                return '6';
            case Canvas.FIRE:
                return '5';
        }
        // Keys with no game action, or actions other than the five, keep their key code.
        return keyCode;
    }

    // Nothing reads the flags or labels.
    public static void setFlag(int idx, int val) {
    }

    public static void setLabel(int slot, String text) {
    }

    public static int getOption() {
        return option;
    }

    public static void setOption(int v) {
        option = v;
    }

    // Record 1 of the store "DCWind-" + key; failures are ignored.
    public static void saveData(String key, byte[] data) {
        try {
            // The key names the store: "scores" is kept in "DCWind-scores".
            RecordStore rs = RecordStore.openRecordStore("DCWind-" + key, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                // The store is closed even when the write fails.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static byte[] loadData(String key) {
        try {
            // Opened without create, so a store never saved throws and gives null.
            RecordStore rs = RecordStore.openRecordStore("DCWind-" + key, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Only asks for a repaint: this runs under the host's lock, where serviceRepaints would wait
    // on the paint that waits for the lock.
    public static void refresh() {
        canvas.repaint();
    }
}
