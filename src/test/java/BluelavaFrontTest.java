/*
 * Drives the MIDlet through the emulator from boot, using a fixed alphabetical test order. The
 * first test boots the MIDlet, and each later test starts from the screen the previous one left
 * behind. Each test then checks which screen is on top, the menu selection, and the buy URI that
 * was opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The falling-blocks MIDlet from its start: logo, front menu, legal screen, about page, purchase menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluelavaFrontTest {

    @Test
    public void a_startShowsTheLogoThenTheFrontMenu() throws Exception {
        Emu.captureOut();
        Emu.boot(bluelava.class, Emu.jad());
        // The logo must show within 3 s and the front menu within a further 7 s. Demo mode is
        // checked while the logo is still up.
        Emu.waitFor("the logo", 3000, () -> Lava.on("JMDTlogo"));
        assertTrue(bluelava.demoMode);
        Emu.waitFor("the front menu", 7000, () -> Lava.on("arcadedemo"));
    }

    @Test
    public void b_frontMenuOpensThePurchaseMenuAndF1Returns() throws Exception {
        Lava.keys(Lava.DOWN);
        // One DOWN gives 2, which means the menu starts at selection 1.
        assertEquals(2, ((MainMenuScreen) Lava.top()).selection);
        Lava.keys(Lava.FIRE);
        assertTrue(Lava.on("buydemo"));
        Lava.keys(Lava.F1);
        assertTrue(Lava.on("arcadedemo"));
    }

    @Test
    public void c_aboutPageLoadsAndF1Returns() throws Exception {
        Lava.keys(Lava.DOWN, Lava.DOWN, Lava.DOWN, Lava.DOWN);
        // Four DOWNs reach 5 only if returning with F1 in the previous test put the selection back
        // at 1.
        assertEquals(5, ((MainMenuScreen) Lava.top()).selection);
        Lava.keys(Lava.FIRE);
        assertTrue(Lava.on("arcadeabout"));
        ArcadeAboutScreen about = (ArcadeAboutScreen) Lava.top();
        assertTrue(((Vector) about.lines).size() >= 1);
        assertTrue(about.pageCount >= 1);
        Lava.keys(Lava.F1);
        assertTrue(Lava.on("arcadedemo"));
    }

    @Test
    public void d_anyKeyOnTheLegalScreenLeadsToTheTitleMenu() throws Exception {
        Lava.to("ttclegal");
        Lava.keys('7');
        Emu.waitFor("the title menu", 1000, () -> Lava.on("mainmenu"));
    }

    @Test
    public void d_legalScreenAloneIsDrawnAgainAfterASizeChange() throws Exception {
        Lava.to("ttclegal");
        Graphics g = bluelava.backBuffer.getGraphics();
        g.setColor(0xFFFFFF);
        // White covers the whole 220×220 area, so the page counts as redrawn only once a black
        // pixel appears at (88, 150), the horizontal middle of the new 176-wide screen.
        g.fillRect(0, 0, 220, 220); // what the old size left in the back buffer
        bluelava.canvas.sizeChanged(176, 220);
        int[] px = new int[1];
        Emu.waitFor("the black page again", 1000, () -> {
            bluelava.backBuffer.getRGB(px, 0, 1, 88, 150, 1, 1);
            return (px[0] & 0xFFFFFF) == 0;
        });
    }

    @Test
    public void e_purchaseMenuOpensTheFirstTitlesBuyUri() throws Exception {
        Lava.to("arcadedemo");
        ((MainMenuScreen) Lava.top()).selection = 1;
        Lava.keys(Lava.DOWN, Lava.FIRE);
        assertEquals("SIMCITY", MainMenuScreen.gameName);
        Lava.keys(Lava.DOWN);
        Emu.lastKey(Lava.FIRE);
        Lava.opened("http://127.0.0.1:8104/game1/buy");
    }
}
