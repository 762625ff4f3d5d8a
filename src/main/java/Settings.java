/*
 * Builds its one-row Menu on the first update call, returning 0 for that frame, and afterwards
 * forwards ticks, keys and painting to it. A menu result of {1, 1} flips the display option
 * between 0 and 3 and rebuilds the row. A result of {0, 5} saves state and drops the menu, so
 * update returns 1 and the next visit builds the menu again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The settings screen: one row that turns the sound option on and off. Back saves it and returns
 * to the main menu.
 */
public final class Settings {
    private static Menu menu;

    private Settings() {
    }

    // 0 while the screen stays, 1 when it is left
    public static int update(int deltaMs) {
        if (menu == null) {
            menu = new Menu();
            menu.setup(0, 1, 0);
            menu.setTitle(Display.getText(291), (Image) null, 1);
            setRow();
            menu.setAttribute(0, 0);
            menu.setAttribute(5, 1);
            menu.prepare();
            return 0;
        }
        int[] res = menu.update(deltaMs);
        if (res == null) {
            return 0;
        }
        if (res[0] == 1 && res[1] == 1) {
            Display.setOption(Display.getOption() == 0 ? 3 : 0);
            setRow();
        } else if (res[0] == 0 && res[1] == 5) {
            DCWind.saveState();
            menu = null;
            return 1;
        }
        return 0;
    }

    private static void setRow() {
        // Text 293 labels the row while the option is 0 and 292 otherwise; the layout is redone
        // for the window size after each change.
        menu.addItem(0, 0, Display.getText(Display.getOption() == 0 ? 293 : 292), null, 1);
        menu.resize(Display.getWidth(), Display.getHeight());
    }

    public static void onKey(int keyCode, int eventType) {
        if (menu != null) {
            menu.handleKey(keyCode, eventType);
        }
    }

    public static void paint(Graphics g) {
        if (menu != null) {
            menu.paint(g, 0, 0);
        }
    }
}
