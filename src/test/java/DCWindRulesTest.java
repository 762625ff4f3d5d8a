/*
 * Boots the placement game and checks its rules in name order. The first test waits out the intro
 * and prepares the stage, so the scoring tests can call Battlefield directly on hand-built piece
 * lists. Later tests drive the real key path and call Menu, Display and AppHost. Tests that change
 * shared fields put them back, funds to 900 and state to 6, because the next test relies on them.
 * Writes to game statics are made inside the host's lock.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the placement game's jobs rest on: scoring, placement, menu keys, texts, events. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DCWindRulesTest {

    static final int DOWN = DCWindTest.DOWN, UP = DCWindTest.UP, LEFT = DCWindTest.LEFT,
            RIGHT = DCWindTest.RIGHT, FIRE = DCWindTest.FIRE, SOFT_L = DCWindTest.SOFT_L,
            SOFT_R = DCWindTest.SOFT_R;

    @BeforeClass
    public static void boot() throws Exception {
        DCWindTest.start();
    }

    static void key(int code) throws Exception {
        DCWindTest.key(code);
    }

    /**
     * Packs a piece into one int: x in the top byte, then y, then the kind code, then the cost in
     * the low byte, so each must fit in 8 bits. house(20, 20) is 20<<24 | 20<<16 | 1<<8 | 100 =
     * 336855396.
     */
    static int piece(int x, int y, int code, int cost) {
        return (x << 24) | (y << 16) | (code << 8) | cost;
    }

    static int house(int x, int y) {
        return piece(x, y, 1, 100);
    }

    static int park(int x, int y) {
        return piece(x, y, 8, 60);
    }

    static int square(int x, int y) {
        return piece(x, y, 28, 80);
    }

    /**
     * Sets the field to just these pieces, recomputes and reads the total; a lone house away from
     * anything scores its cost, 100.
     */
    static int score(int... pieces) {
        Battlefield.setObjects(pieces, pieces.length);
        Battlefield.update(false);
        return Battlefield.score;
    }

    /**
     * funds is private, so it is set by reflection, inside the host's lock like the other writes
     * to game state.
     */
    static void setFunds(int funds) throws Exception {
        Field f = Stage.class.getDeclaredField("funds");
        f.setAccessible(true);
        synchronized (DCWindTest.lock()) {
            f.setInt(null, funds);
        }
    }

    @Test
    public void a_introEndsByItself() throws Exception {
        Emu.waitFor("the intro", () -> DCWindTest.mode() == DCWindTest.INTRO);
        DCWindTest.shows(2);
        // Sets up the stage by direct calls before the scoring tests use Battlefield.
        Stage.prepareGame2();
        Stage.load(2);
    }

    @Test
    public void b_waterRaisesTheScore() {
        // A house alone scores 100. At (15,13) or (13,11) it scores 150, and one cell over at
        // (16,13) it scores 129, so the water bonus is graded by position.
        assertEquals(100, score(house(20, 20)));
        assertEquals(150, score(house(15, 13)));
        assertEquals(150, score(house(13, 11)));
        assertEquals(129, score(house(16, 13)));
    }

    @Test
    public void c_parksAddFlatWithinThreeAndHalveBeside() {
        // Around a house at (20,20), a park two or three cells off adds a flat 60, making 160, and
        // one four cells off adds nothing. A park touching the house, straight or diagonal, leaves
        // 80. Two parks, each two cells off on either side, add 60 each: 220.
        assertEquals(160, score(house(20, 20), park(22, 20)));
        assertEquals(160, score(house(20, 20), park(20, 23)));
        assertEquals(100, score(house(20, 20), park(24, 20)));
        assertEquals(80, score(house(20, 20), park(21, 20)));
        assertEquals(80, score(house(20, 20), park(21, 21)));
        assertEquals(220, score(house(20, 20), park(22, 20), park(18, 20)));
    }

    @Test
    public void d_squaresFallOffAndAddASixth() {
        // A square two cells away gives 163, three gives 140 and five gives 116, so the bonus
        // drops with distance. A square touching the house pulls the score below the bare 100, to
        // 93.
        assertEquals(163, score(house(20, 20), square(22, 20)));
        assertEquals(140, score(house(20, 20), square(23, 20)));
        assertEquals(116, score(house(20, 20), square(25, 20)));
        assertEquals(93, score(house(20, 20), square(21, 20)));
    }

    @Test
    public void e_placementRefused() throws Exception {
        // Three LEFTs and two UPs from the start put the cursor on a cell where Fire is refused:
        // funds stay at 1000 and no piece is counted.
        DCWindTest.startGame();
        for (int i = 0; i < 3; i++) {
            key(LEFT);
        }
        key(UP);
        key(UP);
        key(FIRE);
        assertEquals(1000, DCWindTest.funds());
        assertEquals(0, DCWindTest.get(Stage.class, "count"));
        // Back three to the right, the first Fire places a piece for 100 and a second Fire on the
        // same cell is refused, leaving 900 and one piece.
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        key(FIRE);
        assertEquals(900, DCWindTest.funds());
        assertEquals(1, DCWindTest.get(Stage.class, "count"));
        // Two left soft presses step the piece choice on to 2, where f_ starts. With funds set to
        // 70, Fire places nothing and the score stays 100.
        key(SOFT_L);
        key(SOFT_L);
        key(RIGHT);
        setFunds(70);
        key(FIRE);
        assertEquals(70, DCWindTest.funds());
        assertEquals(1, DCWindTest.get(Stage.class, "count"));
        assertEquals(100, Battlefield.score);
        // Restores the funds that k_ expects.
        setFunds(900);
    }

    @Test
    public void f_pieceCycles() throws Exception {
        // The three kinds cycle 2, 0, 1 under the left soft key.
        assertEquals(2, Stage.selected);
        key(SOFT_L);
        assertEquals(0, Stage.selected);
        key(SOFT_L);
        assertEquals(1, Stage.selected);
    }

    @Test
    public void g_updateResults() throws Exception {
        // The right soft key pauses into menu 19, and update then reports 0. It reports 1 once
        // after the right soft key reaches the stage directly. With funds of 59, below 60, the
        // cheapest cost built above, it reports 3 and resets state to 0.
        key(SOFT_R);
        DCWindTest.shows(19);
        assertEquals(0, Stage.update(30));
        Stage.onKey(SOFT_R, 0);
        assertEquals(1, Stage.update(30));
        assertEquals(0, Stage.update(30));
        setFunds(59);
        assertEquals(3, Stage.update(30));
        assertEquals(0, Stage.state);
        setFunds(900);
        // Puts back the funds and the playing state 6 that later tests resume into.
        Stage.state = 6;
    }

    @Test
    public void h_menuKeys() throws Exception {
        Menu m = new Menu();
        // Four rows: items at 0 and 3 with values 11 and 13, and text rows at 1 and 2 that the
        // selection skips; setAttribute(5, 1) gives the right soft key its value.
        m.setup(0, 4, 0);
        m.addItem(0, 0, "a", null, 11);
        m.addText(1, 1, null, -1);
        m.addText(2, 1, "c", -1);
        m.addItem(3, 0, "d", null, 13);
        m.setAttribute(0, 0);
        m.setAttribute(5, 1);
        m.resize(100, 100);
        m.prepare();
        assertEquals(0, m.selectedIndex);
        // DOWN from 0 jumps over the two text rows to 3, DOWN again wraps to 0, and UP wraps back
        // to 3.
        m.handleKey(DOWN, 0);
        assertEquals(3, m.selectedIndex);
        m.handleKey(DOWN, 2);
        assertEquals(0, m.selectedIndex);
        m.handleKey(UP, 0);
        assertEquals(3, m.selectedIndex);
        // Fire with second argument 1 gives no result, while Fire with 0 does. update hands out
        // {1, 13} once and then null, adding its time step to Menu.elapsed each call: 40 twice is
        // 80.
        m.handleKey(FIRE, 1);
        assertNull(m.update(0));
        m.handleKey(FIRE, 0);
        synchronized (DCWindTest.lock()) {
            Menu.elapsed = 0;
            assertArrayEquals(new int[] {1, 13}, m.update(40));
            assertNull(m.update(40));
            assertEquals(80, Menu.elapsed);
        }
        // The left soft key and key code 1 act on the selected item like Fire; the right soft key
        // gives {0, 5}, 5 being what setAttribute(5, 1) set.
        m.handleKey(SOFT_L, 0);
        assertArrayEquals(new int[] {1, 13}, m.update(0));
        m.handleKey(1, 3);
        assertArrayEquals(new int[] {1, 13}, m.update(0));
        m.handleKey(SOFT_R, 0);
        assertArrayEquals(new int[] {0, 5}, m.update(0));
        // show keeps the current selection, prepare puts it back on the first item.
        m.show();
        assertEquals(3, m.selectedIndex);
        m.prepare();
        assertEquals(0, m.selectedIndex);

        // A one-row text panel: DOWN does nothing, Fire returns {0, 104} from its attribute, and
        // the right soft key returns nothing.
        Menu panel = new Menu();
        panel.setup(1, 1, 0);
        panel.addText(0, 1, "text", -1);
        panel.setAttribute(104, 0);
        panel.resize(100, 100);
        panel.show();
        panel.handleKey(DOWN, 0);
        assertNull(panel.update(0));
        panel.handleKey(FIRE, 0);
        assertArrayEquals(new int[] {0, 104}, panel.update(0));
        panel.handleKey(SOFT_R, 0);
        assertNull(panel.update(0));
    }

    @Test
    public void i_keysToActions() {
        // The four arrows and Fire are turned into fixed codes; digits and the soft keys pass
        // through unchanged.
        assertEquals(50, Display.toAction(UP));
        assertEquals(56, Display.toAction(DOWN));
        assertEquals(52, Display.toAction(LEFT));
        assertEquals(54, Display.toAction(RIGHT));
        assertEquals(53, Display.toAction(FIRE));
        assertEquals('7', Display.toAction('7'));
        assertEquals(SOFT_L, Display.toAction(SOFT_L));
        assertEquals(SOFT_R, Display.toAction(SOFT_R));
    }

    @Test
    public void j_textsAndImages() {
        // Id -1 gives null for both texts and images; every id listed must resolve to a text.
        assertNull(Display.getText(-1));
        assertNull(Display.getImage(-1));
        assertNotNull(Display.getImage(65540));
        int[] ids = {2, 4, 7, 10, 11, 12, 13, 59, 60, 63, 64, 66, 67, 164, 165, 166, 167, 168, 170, 171, 172,
            173, 194, 263, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 288, 291,
            292, 293, 295, 296, 300, 301, 302, 334, 347};
        for (int id : ids) {
            assertNotNull("text " + id, Display.getText(id));
        }
    }

    @Test
    public void k_sizeChangeRebuildsMenusAndKeepsTheGame() throws Exception {
        // Resumes the game from the pause menu that g_ left open.
        key(FIRE);
        DCWindTest.inMode(DCWindTest.GAME2);
        assertEquals(900, DCWindTest.funds());
        Object before = DCWind.menus;
        // A size change must build new menus, a new array, and show the pause menu, yet funds and
        // score must come back unchanged.
        Emu.access().sizeChanged();
        Emu.idle(Emu.access().getDisplay());
        DCWindTest.shows(19);
        assertNotSame(before, DCWind.menus);
        key(FIRE);
        DCWindTest.inMode(DCWindTest.GAME2);
        assertEquals(900, DCWindTest.funds());
        assertEquals(100, Battlefield.score);
    }

    @Test
    public void l_heldKeyStopsAtAModeChange() throws Exception {
        // Holds DOWN, then raises events 0 and 1, which put up the pause menu; a repeat of the
        // held key after that must not move the selection off 0.
        Emu.access().keyPressed(DOWN);
        Emu.idle(Emu.access().getDisplay());
        AppHost host = AppHost.getInstance();
        synchronized (DCWindTest.lock()) {
            host.onEvent(0);
            host.onEvent(1);
        }
        DCWindTest.shows(19);
        Emu.waitFor("input", () -> DCWindTest.get(DCWind.class, "cooldown") <= 0);
        Emu.access().keyRepeated(DOWN);
        Emu.idle(Emu.access().getDisplay());
        assertEquals(0, DCWind.menus[19].selectedIndex);
        Emu.access().keyReleased(DOWN);
        key(FIRE);
        DCWindTest.inMode(DCWindTest.GAME2);
    }

    @Test
    public void m_tenHousesEndTheGame() throws Exception {
        // Abandons through the pause menu's second row and its confirmation (27) to the main menu,
        // then starts afresh.
        key(SOFT_R);
        key(DOWN);
        key(FIRE);
        DCWindTest.shows(27);
        key(FIRE);
        DCWindTest.shows(2);
        DCWindTest.startGame();
        // Ten placements, stepping right each time, end the game on menu 22.
        for (int i = 0; i < 10; i++) {
            key(FIRE);
            key(RIGHT);
        }
        DCWindTest.shows(22);
    }

    @Test
    public void n_firstStartEventReadsTheRecord() throws Exception {
        // Stores option 0 under key s while the live option is 3; event 2 restarts at the intro
        // and reads the stored value back.
        Display.saveData("s", new byte[] {0});
        Display.setOption(3);
        synchronized (DCWindTest.lock()) {
            AppHost.getInstance().onEvent(2);
        }
        DCWindTest.inMode(DCWindTest.INTRO);
        assertEquals(0, Display.getOption());
        DCWindTest.shows(2);
    }

    @Test
    public void o_introFromTheMenuShowsItsImageAgain() throws Exception {
        // Asking for the intro again and painting it once, with no key pressed, leads back to the
        // main menu.
        synchronized (DCWindTest.lock()) {
            DCWind.requestMode(DCWindTest.INTRO, false);
        }
        DCWindTest.inMode(DCWindTest.INTRO);
        synchronized (DCWindTest.lock()) {
            ((DCWind) AppHost.getInstance()).paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
        }
        DCWindTest.shows(2);
    }
}
