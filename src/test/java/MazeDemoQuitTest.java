/*
 * Boots a fresh maze demo to the sound question, checks that flip events move the open dialog
 * between two screen layouts, then walks through the buy signs, first backing out and then
 * quitting. Tests run in name order on the shared boot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The maze demo's flip (form factor) and its way out through the buy signs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MazeDemoQuitTest {

    @BeforeClass
    public static void boot() throws Exception {
        MazeDemo.boot();
        Emu.waitFor("the sound question", 5000, () -> MazeDemo.titleState() == 6);
    }

    @Test
    public void a_openingTheFlipRecentresTheDialog() throws Exception {
        TextBox box = (TextBox) MazeDemo.f("textBox");
        // OPEN sets the wide layout and recentres the box on 220 by 166, CLOSED on 176 by 210; a
        // 150-wide box, for example, sits at x 35 open and 13 closed.
        SystemData.gameCanvas.systemEvent("sprint.device.formfactor", "OPEN");
        assertTrue(SystemData.wideScreen);
        assertEquals((220 - box.width) / 2, box.x);
        assertEquals((166 - box.height) / 2, box.y);
        SystemData.gameCanvas.systemEvent("sprint.device.formfactor", "CLOSED");
        assertFalse(SystemData.wideScreen);
        assertEquals((176 - box.width) / 2, box.x);
        assertEquals((210 - box.height) / 2, box.y);
    }

    @Test
    public void b_buySignsFromChooseGameAndBack() throws Exception {
        MazeDemo.key(MazeDemo.LEFT_SOFT);
        Emu.waitFor("choose game", 2000, () -> MazeDemo.titleState() == 8);
        // Right soft on the game choice shows the buy signs (menu 28); right soft there returns to
        // the choice.
        MazeDemo.key(MazeDemo.RIGHT_SOFT);
        Emu.waitFor("the signs", 2000, () -> MazeDemo.titleState() == 17);
        assertEquals(28, MazeDemo.f("currentMenu"));
        MazeDemo.key(MazeDemo.RIGHT_SOFT);
        Emu.waitFor("choose game", 2000, () -> MazeDemo.titleState() == 8);
        assertEquals(34, MazeDemo.f("currentMenu"));
    }

    @Test
    public void c_quitPassesTheBuySignsThenExits() throws Exception {
        MazeDemo.key(MazeDemo.FIRE);
        Emu.waitFor("the title", 2000, () -> MazeDemo.titleState() == 10);
        MazeDemo.key(MazeDemo.LEFT_SOFT);
        // UP from the top row reaches the quit row, which shows the signs before leaving.
        MazeDemo.key(MazeDemo.UP);
        MazeDemo.key(MazeDemo.FIRE);
        Emu.waitFor("the signs", 2000, () -> MazeDemo.titleState() == 17);
        assertEquals(28, MazeDemo.f("currentMenu"));
        MazeDemo.key(MazeDemo.FIRE);
        // The first two sign rows each open a buy URL without ending the MIDlet.
        Emu.waitFor("the first buy URL", 2000, () -> Emu.printed().contains("following URL: http://127.0.0.1:8103/buy/0"));
        MazeDemo.key(MazeDemo.DOWN);
        MazeDemo.key(MazeDemo.FIRE);
        Emu.waitFor("the second buy URL", 2000, () -> Emu.printed().contains("following URL: http://127.0.0.1:8103/buy/1"));
        MazeDemo.key(MazeDemo.DOWN);
        Emu.lastKey(MazeDemo.FIRE);
        Emu.waitFor("the end", 3000, () -> Emu.ended(CombineDemo.class));
        // The MIDlet ends while the canvas's running flag stays set.
        assertTrue(SystemData.gameCanvas.running);
    }
}
