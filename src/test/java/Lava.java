/*
 * Test helpers for the falling-blocks game: boot it from the suite descriptor, read its screen
 * registry, jump or key between screens, read the stored prefs record, and start a game or wait
 * for a hand-off to the phone. Every helper goes through bluelava's static screen stack and name
 * map and the shared Emu harness, so boot must run before any other helper.
 */
import javax.microedition.rms.RecordStore;

/** Helpers for the falling-blocks (bluelava) tests: boot, keys, screens, prefs. */
final class Lava {

    /**
     * The soft keys F1 and F2 use the same codes as LEFT_SOFT and RIGHT_SOFT in MazeDemo.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, F1 = -6, F2 = -7;

    private Lava() {
    }

    /** Boots the game on a copy of suite.jad and waits out the logo. */
    static void boot() throws Exception {
        Emu.captureOut();
        Emu.boot(bluelava.class, Emu.jad());
        Emu.waitFor("the front menu", 8000, () -> on("arcadedemo"));
    }

    static BaseScreen top() {
        // The stack's first element is taken as the top screen, and the cast fails if it is not a
        // BaseScreen.
        return (BaseScreen) bluelava.screenStack.firstElement();
    }

    static BaseScreen screen(String name) {
        return (BaseScreen) bluelava.screensByName.get(name);
    }

    static boolean on(String name) {
        return bluelava.isCurrent(name);
    }

    static void to(String name) {
        bluelava.reset(name, null);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Emu.press(code);
        }
    }

    /** Record 1 of "prefs" as stored. */
    static byte[] prefs() throws Exception {
        // Opening with false creates nothing, so this throws if the game has never created the
        // prefs store.
        RecordStore rs = RecordStore.openRecordStore("prefs", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static GameThread game() {
        return ((TetrisScreen) screen("tetris")).game;
    }

    /** DEMO/PLAY on the title menu; returns the running game once it takes keys. */
    static GameThread play() throws Exception {
        to("mainmenu");
        ((MainMenuScreen2) screen("mainmenu")).selected = 0;
        keys(FIRE);
        // Waiting on inputEnabled, not only on the tetris screen, keeps callers from sending keys
        // before the game takes them.
        Emu.waitFor("a running game", 2000, () -> on("tetris") && game() != null && game().inputEnabled);
        return game();
    }

    /** Waits for the emulator's line for a URL handed to the phone, and for the app to end. */
    static void opened(String url) throws Exception {
        Emu.waitFor(url, 3000, () -> Emu.printed().contains("handle the following URL: " + url));
        Emu.waitFor("the app to end", 3000, () -> Emu.ended(bluelava.class));
    }
}
