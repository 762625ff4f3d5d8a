/*
 * Drives the title menu, its sub-screens and the options box by key presses, then checks which
 * screen is on top and what the preferences record holds. All tests share one booted program and
 * one title screen. They run in name order because later tests read state that earlier ones leave:
 * l_ overwrites the prefs record that k_ wrote. title() and options() are the entry paths most
 * tests take, while select() and the StyledMenu checks go by item id rather than row. The font
 * checks draw into a small black image and find the first inked column to see where text lands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu and the screens it opens, in the demo; the menu box and font rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluelavaMenuTest {

    /**
     * Title screen fetched once at boot; tests set its selected field directly to skip key travel
     * before Fire.
     */
    static MainMenuScreen2 menu;

    @BeforeClass
    public static void boot() throws Exception {
        Lava.boot();
        menu = (MainMenuScreen2) Lava.screen("mainmenu");
    }

    /**
     * Jumps to the title menu, puts the selection on the given entry and presses Fire, so each
     * test starts from the title whatever screen the last one left.
     */
    static void title(int entry) throws Exception {
        Lava.to("mainmenu");
        menu.selected = entry;
        Lava.keys(Lava.FIRE);
    }

    /**
     * Entry 4 of the title opens the options screen; the returned box is the one the following key
     * presses act on.
     */
    static StyledMenu options() throws Exception {
        title(4);
        assertTrue(Lava.on("options"));
        return ((OptionsScreen) Lava.top()).menu;
    }

    /** Moves the box's selection down to the item with that id. */
    static void select(StyledMenu box, int id) throws Exception {
        // Bounded to ten presses so a missing id fails on the assertion below instead of looping.
        // Reaching an id in an earlier row needs DOWN to wrap, as in e_ going back from LEVEL to
        // DONE.
        for (int i = 0; i < 10 && box.selected() != id; i++) {
            Lava.keys(Lava.DOWN);
        }
        assertEquals(id, box.selected());
    }

    @Test
    public void a_titleMenuMovesAndStopsAtTheEnds() throws Exception {
        Lava.to("mainmenu");
        menu.selected = 0;
        // UP on entry 0 leaves it at 0 and eight DOWNs stop at 7: the title list clamps at both
        // ends instead of wrapping.
        Lava.keys(Lava.UP);
        assertEquals(0, menu.selected);
        for (int i = 0; i < 8; i++) {
            Lava.keys(Lava.DOWN);
        }
        assertEquals(7, menu.selected);
    }

    @Test
    public void b_recordsAreUnavailableInTheDemo() throws Exception {
        // Entry 2 shows the unavailable screen in place of the records.
        title(2);
        assertTrue(Lava.on("unavail"));
    }

    @Test
    public void c_unavailableScreenF2ReturnsToTheScreenBelow() throws Exception {
        title(1);
        // Entry 1 opens game select; its second row is unavailable, and backing out with F2 must
        // leave the game mode at 0, unchanged by the refused choice.
        Lava.keys(Lava.DOWN, Lava.FIRE);
        assertTrue(Lava.on("unavail"));
        Lava.keys(Lava.F2);
        assertTrue(Lava.on("gameselect"));
        assertEquals(0, TetrisScreen.mode);
    }

    @Test
    public void d_helpLoadsItsPagesAndF1Returns() throws Exception {
        title(3);
        HelpScreen help = (HelpScreen) Lava.top();
        // Opening help splits the text into lines and pages; at least one of each shows the text
        // was read.
        assertTrue(((Vector) help.lines).size() >= 1);
        assertTrue(help.pageCount >= 1);
        Lava.keys(Lava.F1);
        assertTrue(Lava.on("mainmenu"));
    }

    @Test
    public void e_optionsLevelIsStored() throws Exception {
        // Start from a known level so that one RIGHT gives 2; LEVEL has id 1 and DONE id 0.
        TetrisScreen.difficulty = 1;
        StyledMenu box = options();
        select(box, 1);
        Lava.keys(Lava.RIGHT);
        select(box, 0);
        Lava.keys(Lava.FIRE);
        assertTrue(Lava.on("mainmenu"));
        // Leaving through DONE stores the level both in the game field and in the 44-byte prefs
        // record, whose last byte holds it: 1 plus one RIGHT is 2, found at index 43.
        assertEquals(2, TetrisScreen.difficulty);
        byte[] record = Lava.prefs();
        assertEquals(44, record.length);
        assertEquals(2, record[43]);
    }

    @Test
    public void f_optionsItemsAreAddressedById() throws Exception {
        StyledMenu box = options();
        // getValue looks items up by id, so it reads the level whatever row LEVEL sits on.
        assertEquals(TetrisScreen.difficulty, box.getValue(1));
        // The box opens on DONE, and the row order is DONE, buy, LEVEL, so ids don't follow rows.
        assertEquals(0, box.selected());
        Lava.keys(Lava.DOWN);
        assertEquals(6, box.selected()); // the buy item of the demo
        Lava.keys(Lava.DOWN);
        assertEquals(1, box.selected()); // LEVEL, third in the box
        // An id with no item gives 0 instead of failing.
        assertEquals(0, box.getValue(99));
    }

    @Test
    public void g_menuValuesStayInRangeAndPlainItemsAreLeftToTheScreen() throws Exception {
        // Box built by hand: DONE is a plain item, LEVEL a value limited to 1..15 starting at 1,
        // GHOST an item with three choices.
        StyledMenu box = new StyledMenu("basic", "T");
        MenuItem level = new MenuItem(1, "LEVEL");
        level.setChoices(1);
        level.value = 1;
        level.setRange(1, 15);
        MenuItem ghost = new MenuItem(2, "GHOST");
        ghost.setChoices(3);
        box.add(new MenuItem(0, "DONE"));
        box.add(level);
        box.add(ghost);
        box.layout();
        // With DONE selected every key code tried is refused and left to the screen, including 3,
        // which does change a value once LEVEL is selected.
        assertFalse(box.handleKey(5));
        assertFalse(box.handleKey(23));
        assertFalse(box.handleKey(24));
        assertFalse(box.handleKey(3));
        // On LEVEL at its floor of 1, key 3 is taken but the value stays 1. At 15, key 4 is taken
        // and the value stays 15. Key 5 from 15 comes round to 1. So keys 3 and 4 stop at the ends
        // of the range, while key 5 cycles through it.
        box.setSelected(1);
        assertTrue(box.handleKey(3));
        assertEquals(1, box.getValue(1));
        level.value = 15;
        assertTrue(box.handleKey(4));
        assertEquals(15, box.getValue(1));
        assertTrue(box.handleKey(5));
        assertEquals(1, box.getValue(1));
        box.setSelected(2);
        // GHOST reads 1 after key 5 and 0 after key 22.
        assertTrue(box.handleKey(5));
        assertEquals(1, box.getValue(2));
        assertTrue(box.handleKey(22));
        assertEquals(0, box.getValue(2));
        assertTrue(box.handleKey(2));
        assertEquals(0, box.selected()); // wraps
    }

    /** Leftmost column with ink, or -1. */
    static int inkLeft(Image image) {
        // Scans column by column from the left and ignores the alpha byte, so the first non-black
        // pixel in any row gives the answer; text() paints the background black first.
        int w = image.getWidth(), h = image.getHeight();
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, 0, 0, w, h);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if ((px[y * w + x] & 0xFFFFFF) != 0) {
                    return x;
                }
            }
        }
        return -1;
    }

    static Image text(BitmapFont font, String s, int x, int anchor) {
        Image image = Image.createImage(120, 12);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 12);
        // A 1 by 1 clip at the corner would hide every glyph drawn at x 60. Ink found there shows
        // that drawText sets its own clip while drawing. The check after the call shows it puts
        // the caller's clip back.
        g.setClip(0, 0, 1, 1);
        font.drawText(g, s, x, 0, anchor);
        assertEquals(1, g.getClipWidth());
        return image;
    }

    @Test
    public void h_fontAnchorsUnknownCharactersAndMissingFiles() throws Exception {
        BitmapFont font = Renderer.smallFont;
        // Six pixels per character, so the two-character string is 12 wide.
        assertEquals(6, font.charWidth);
        int left = inkLeft(text(font, "AB", 60, 0));
        assertTrue(left >= 60);
        // Anchor 0 puts the left edge at x. Anchor 1 shifts the text back by 6, half of 12, so x
        // becomes the centre. Anchor 2 shifts it by the full 12, so x becomes the right edge.
        assertEquals(left - 6, inkLeft(text(font, "AB", 60, 1)));
        assertEquals(left - 12, inkLeft(text(font, "AB", 60, 2)));
        // A character outside the font draws like a space: the B lands in the same column as in
        // the string with a leading space.
        assertEquals(inkLeft(text(font, " B", 60, 0)), inkLeft(text(font, "\u00e9B", 60, 0)));
        // A font file that can't be loaded still gives positive width and height, but draws no
        // ink.
        BitmapFont missing = new BitmapFont("/no-such.fnt");
        assertTrue(missing.charWidth > 0 && missing.lineHeight > 0);
        assertEquals(-1, inkLeft(text(missing, "AB", 60, 0)));
    }

    @Test
    public void i_visitWebsiteShowsTheAddressInRows() throws Exception {
        StyledMenu box = options();
        // Item id 5 of the options box opens the website screen.
        select(box, 5);
        Lava.keys(Lava.FIRE);
        assertTrue(Lava.on("website"));
        Vector rows = (Vector) Emu.field(((WebsiteScreen) Lava.top()).visitMenu, "items");
        // The address comes out as two label rows, the host in the first and the port and path in
        // the second.
        assertEquals(2, rows.size());
        assertEquals("HTTP://127.0.0.1", ((MenuItem) rows.elementAt(0)).label);
        assertEquals(":8104/", ((MenuItem) rows.elementAt(1)).label);
        // Key 5 leaves the website screen back to options.
        Lava.keys('5');
        assertTrue(Lava.on("options"));
    }

    @Test
    public void j_aboutReturnsOnAnyKey() throws Exception {
        // Entry 5 is the about screen; any key, here 1, returns to the title.
        title(5);
        assertTrue(Lava.on("about"));
        Lava.keys('1');
        assertTrue(Lava.on("mainmenu"));
    }

    @Test
    public void k_settingsSurviveSaveAndLoad() throws Exception {
        TetrisScreen.difficulty = 7;
        TetrisScreen.ghostOff = false;
        TetrisScreen.mode = 2;
        TetrisScreen.bestScoreMode1 = 1234;
        TetrisScreen.bestTimeMode2 = 567;
        Config.setSoundOn(false);
        bluelava.savePrefs();
        assertEquals(44, Lava.prefs().length);
        // Every saved field is overwritten before loading, so each assertion below can only pass
        // if the value came back from the record.
        TetrisScreen.difficulty = 3;
        TetrisScreen.ghostOff = true;
        TetrisScreen.mode = 0;
        TetrisScreen.bestScoreMode1 = 0;
        TetrisScreen.bestTimeMode2 = 9999;
        Config.setSoundOn(true);
        bluelava.loadPrefs();
        assertEquals(7, TetrisScreen.difficulty);
        assertFalse(TetrisScreen.ghostOff);
        assertEquals(2, TetrisScreen.mode);
        assertEquals(1234, TetrisScreen.bestScoreMode1);
        assertEquals(567, TetrisScreen.bestTimeMode2);
        assertFalse(Config.isSoundOn());
    }

    @Test
    public void l_aShortRecordGivesTheDefaults() throws Exception {
        // setRecord needs record 1 to exist; k_, which runs first by name, created it when it
        // saved.
        RecordStore rs = RecordStore.openRecordStore("prefs", true);
        rs.setRecord(1, new byte[10], 0, 10);
        rs.closeRecordStore();
        // A 10-byte record, short of the 44 bytes saved, makes loading set all the defaults
        // instead of reading part of it.
        bluelava.loadPrefs();
        assertEquals(9999, TetrisScreen.bestTimeMode2);
        assertEquals(1, TetrisScreen.difficulty);
        assertEquals(0, TetrisScreen.mode);
        assertTrue(Config.isSoundOn());
        assertTrue(TetrisScreen.ghostOff);
    }

    @Test
    public void m_moreGamesOpensMoreUri() throws Exception {
        Lava.to("mainmenu");
        menu.selected = 6;
        // Entry 6 asks the platform to open the more-games link instead of showing a screen.
        Emu.lastKey(Lava.FIRE);
        Lava.opened("http://127.0.0.1:8104/more");
    }
}
