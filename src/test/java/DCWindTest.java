/*
 * Boots the placement game once and walks through it in name order. It covers the intro, menu
 * moves, help, about, settings and the full-version request. It then plays a game with placements,
 * pause, interruption and abandoning, and ends with the quit path that reaches the upsell menu and
 * exits. Each test starts where the previous one left the game. key() waits until the game takes
 * input before every press, and shows() waits for a given menu id, which is how the tests follow
 * the flow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The placement game booted once; the methods take its jobs in order, ending on the upsell. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DCWindTest {

    /**
     * Key codes passed to Emu.press, and the mode values compared with DCWind's mode field.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static final int MENU = 1, INTRO = 2, SETTINGS = 8, DOWNLOAD = 9, GAME2 = 11;
    static final String URL = "following URL: http://127.0.0.1/002/full";

    @BeforeClass
    public static void boot() throws Exception {
        Emu.captureOut();
        start();
    }

    static void start() throws Exception {
        Emu.boot(DCWind.class, Emu.jad());
        Emu.waitFor("the canvas", () -> Display.canvas != null);
    }

    static int get(Class<?> c, String name) throws Exception {
        return (Integer) Emu.field(c, name);
    }

    static int mode() throws Exception {
        return get(DCWind.class, "mode");
    }

    static Object lock() throws Exception {
        return Emu.field(AppHost.getInstance(), "lock");
    }

    /** Waits until no mode or menu change is pending and input is taken, then presses the key. */
    static void key(int code) throws Exception {
        // The 150 ms pause after each press gives the game's thread a turn before the next wait
        // reads its fields.
        Emu.waitFor("input", () -> get(DCWind.class, "cooldown") <= 0 && get(DCWind.class, "nextMode") == -1
                && get(DCWind.class, "pendingMenu") <= 0 && !(Boolean) Emu.field(DCWind.class, "transitioning"));
        Emu.press(code);
        Thread.sleep(150);
    }

    static void shows(int menu) throws Exception {
        Emu.waitFor("menu " + menu, () -> mode() == MENU && get(DCWind.class, "activeMenu") == menu);
    }

    static void inMode(int m) throws Exception {
        Emu.waitFor("mode " + m, () -> mode() == m);
    }

    /**
     * Selected row of menu 2, the main menu.
     */
    static int row() {
        return DCWind.menus[2].selectedIndex;
    }

    /** Opens the main menu row with Fire. */
    static void open(int row) throws Exception {
        // Reaches any row by pressing DOWN only, which relies on the main menu wrapping, as b_
        // shows it does.
        while (row() != row) {
            key(DOWN);
        }
        key(FIRE);
    }

    static void startGame() throws Exception {
        open(1);
        shows(21);
        key(FIRE);
        inMode(GAME2);
    }

    static int funds() throws Exception {
        return get(Stage.class, "funds");
    }

    @Test
    public void a_introThenMainMenu() throws Exception {
        Emu.waitFor("the intro", () -> mode() == INTRO);
        key(FIRE);
        shows(2);
        assertEquals(0, row());
    }

    @Test
    public void b_mainMenuWrapsAndOpens() throws Exception {
        // DOWN, then two UPs, go 1, 0, 7, so the menu wraps; two more UPs land on 4, not 5, so one
        // row between is passed over.
        key(DOWN);
        assertEquals(1, row());
        key(UP);
        key(UP);
        assertEquals(7, row());
        key(UP);
        key(UP);
        assertEquals(4, row());
        // Row 4 opens menu 9, the help list used in c_.
        key(FIRE);
        shows(9);
    }

    @Test
    public void c_helpPagesAndBack() throws Exception {
        // Fire on the first help entry opens page 13, and the left soft key on the second entry
        // opens page 14; the right soft key steps back each time.
        key(FIRE);
        shows(13);
        key(SOFT_R);
        shows(9);
        key(DOWN);
        key(SOFT_L);
        shows(14);
        key(SOFT_R);
        shows(9);
        key(SOFT_R);
        shows(2);
    }

    @Test
    public void d_about() throws Exception {
        // Row 7 opens about, menu 16.
        open(7);
        shows(16);
        key(SOFT_R);
        shows(2);
    }

    @Test
    public void e_settingsFlipAndSave() throws Exception {
        // The option starts at 3; Fire on the settings screen sets it to 0, and leaving stores
        // that single byte under key s.
        assertEquals(3, Display.getOption());
        open(5);
        inMode(SETTINGS);
        key(FIRE);
        assertEquals(0, Display.getOption());
        key(SOFT_R);
        shows(2);
        assertArrayEquals(new byte[] {0}, Display.loadData("s"));
    }

    @Test
    public void f_fullVersionFromMainMenu() throws Exception {
        // Row 0 opens the download screen. Fire there requests the full version and returns to the
        // main menu. The right soft key returns without a request, so the count stays 1.
        open(0);
        inMode(DOWNLOAD);
        key(FIRE);
        shows(2);
        Emu.waitFor("the request", () -> Emu.printed().contains(URL));
        key(FIRE);
        inMode(DOWNLOAD);
        key(SOFT_R);
        shows(2);
        assertEquals(1, Emu.count(Emu.printed(), URL));
    }

    @Test
    public void g_playPanelThenStart() throws Exception {
        // Row 1 shows the play panel (21), whose right soft key goes back; Fire starts the game in
        // state 6 with a zero score.
        open(1);
        shows(21);
        key(SOFT_R);
        shows(2);
        startGame();
        assertEquals(6, Stage.state);
        assertEquals(0, Battlefield.score);
        assertEquals(10, Display.barCommand(0));
        assertEquals(9, Display.barCommand(1));
    }

    @Test
    public void h_placePieces() throws Exception {
        // Fire places a house for 100. The left soft key then switches to the park, two RIGHTs put
        // it two cells from the house, and Fire adds its 60. That gives 100 + 60 = 160 points and
        // 1000 − 100 − 60 = 840 funds, matching the park rule in the rules tests.
        key(FIRE);
        assertEquals(100, Battlefield.score);
        key(SOFT_L);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        assertEquals(160, Battlefield.score);
        assertEquals(840, funds());
    }

    @Test
    public void i_pauseAndResume() throws Exception {
        // The right soft key pauses to menu 19 and Fire resumes, with nothing in the game changed.
        key(SOFT_R);
        shows(19);
        key(FIRE);
        inMode(GAME2);
        assertEquals(160, Battlefield.score);
        assertEquals(840, funds());
    }

    @Test
    public void j_interruptionShowsPauseMenu() throws Exception {
        // A pause and restart of the MIDlet must come back on the pause menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        shows(19);
        key(FIRE);
        inMode(GAME2);
        assertEquals(160, Battlefield.score);
    }

    @Test
    public void k_abandonAndNewGame() throws Exception {
        // The pause menu's second row asks for confirmation (27). The right soft key cancels back
        // to 19, and Fire confirms, dropping to the main menu with state 0.
        key(SOFT_R);
        shows(19);
        key(DOWN);
        key(FIRE);
        shows(27);
        key(SOFT_R);
        shows(19);
        key(DOWN);
        key(FIRE);
        shows(27);
        key(FIRE);
        shows(2);
        assertEquals(0, Stage.state);
        startGame();
        assertEquals(1000, funds());
        assertEquals(0, Battlefield.score);
        // A new game restores 1000 funds and a zero score, and every draw-queue word has 255 in
        // the byte where piece() keeps the kind code.
        for (int word : (int[]) Emu.field(Stage.class, "drawQueue")) {
            assertEquals(255, (word >> 8) & 255);
        }
    }

    @Test
    public void l_quitFromPauseOffersFullVersion() throws Exception {
        // Two right soft presses pause and then quit, showing the upsell menu 22. Fire opens the
        // download screen, and Fire again makes the second request and comes back to 22.
        key(SOFT_R);
        shows(19);
        key(SOFT_R);
        shows(22);
        key(FIRE);
        inMode(DOWNLOAD);
        key(FIRE);
        shows(22);
        Emu.waitFor("the request", () -> Emu.count(Emu.printed(), URL) == 2);
    }

    @Test
    public void m_upsellLeadsNowhereButOut() throws Exception {
        // Arrows, digits, # and * all leave menu 22 showing; only the right soft key ends the
        // MIDlet.
        int[] keys = {UP, DOWN, LEFT, RIGHT, '0', '2', '8', '9', '#', '*'};
        for (int k : keys) {
            key(k);
        }
        shows(22);
        key(SOFT_R);
        Emu.waitFor("the end", () -> Emu.ended(DCWind.class));
        assertTrue(AppHost.getInstance().exitRequested);
    }
}
