/** Drives the maze demo (CombineDemo) booted headless: keys, the current screen and its state. */
final class MazeDemo {

    /**
     * Negative codes are the soft, direction and fire keys; tests also pass plain characters such
     * as '*', '#', 'a' and 'l' to key as their own codes.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private MazeDemo() {
    }

    static void boot(String... jadEdits) throws Exception {
        Emu.captureOut();
        // jadEdits go to Emu.jad unchanged; the menu test passes two Internal-Version lines and
        // later expects 7.3.1 on the about page.
        Emu.boot(CombineDemo.class, Emu.jad(jadEdits));
        Emu.waitFor("the canvas", 5000, () -> SystemData.gameCanvas != null);
    }

    static Object screen() throws Exception {
        return Emu.field(SystemData.gameCanvas, "currentScreen");
    }

    static Object f(String name) throws Exception {
        return Emu.field(screen(), name);
    }

    static int titleState() throws Exception {
        Object s = screen();
        // Yields -1 off the title screen, so a wait for a title state keeps polling through other
        // screens.
        return s instanceof TitleScreen ? ((int[]) Emu.field(s, "counters"))[3] : -1;
    }

    static MenuOverlay menu() throws Exception {
        return (MenuOverlay) f("menu");
    }

    /** A key pressed and released on the keypad, then a frame that takes it. */
    static void key(int code) throws Exception {
        Emu.press(code);
        // pressedKeys back at 0 means the canvas has taken the press; the sleep then lets a frame
        // act on it before the next key.
        Emu.waitFor("key " + code, 5000, () -> (Integer) Emu.field(SystemData.gameCanvas, "pressedKeys") == 0);
        Thread.sleep(150);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static GameSettings game() {
        return SystemData.gameSettings;
    }

    /** From the title (state 10): main menu, NEW GAME, START; returns once READY shows. */
    static void newGame() throws Exception {
        key(LEFT_SOFT);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        Emu.waitFor("READY", 5000, () -> screen() instanceof GameScreen && game().state == 2);
    }
}
