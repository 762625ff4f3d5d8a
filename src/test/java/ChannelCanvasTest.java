/*
 * Boots the launcher once against a ChannelServer on a free port. In name order, the tests then
 * drive the same canvas through scrolling, the options popup, help, about and resume. The last
 * test uses Go, which ends the MIDlet, so it must run last. State is read from the canvas's
 * private fields through Emu.field rather than from the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.brivonix.satellite.SatelliteMidlet;

import stubs.ChannelServer;
import unnamed.ChannelCanvas;

/** The channel launcher booted once against the stand-in; the methods take its jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChannelCanvasTest {

    static ChannelCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        Emu.captureOut();
        // Port 0 lets the system choose a free port, which the descriptor is then pointed at.
        ChannelServer server = new ChannelServer(new File("stubs/data/channels"), 0);
        server.start();
        Emu.boot(SatelliteMidlet.class, Emu.jad("127.0.0.1:8101/", "127.0.0.1:" + server.getPort() + "/"));
        canvas = shown();
    }

    /** Waits for the loaded list on screen, full screen, and for the threads that place it to end. */
    static ChannelCanvas shown() throws Exception {
        Emu.waitFor("the list", () -> SatelliteMidlet.display.getCurrent() instanceof ChannelCanvas
                && (Boolean) Emu.field(SatelliteMidlet.display.getCurrent(), "painted")
                && (Boolean) Emu.field(SatelliteMidlet.display.getCurrent(), "fullScreenMode"));
        Thread.sleep(300);
        return (ChannelCanvas) SatelliteMidlet.display.getCurrent();
    }

    static Object f(String name) throws Exception {
        return Emu.field(canvas, name);
    }

    @Test
    public void a_loadsOnceAndCaches() throws Exception {
        assertEquals(7, f("itemCount"));
        assertEquals("Channels", ((String[]) f("menuLabels"))[8]);
        String log = Emu.printed();
        assertEquals(1, Emu.count(log, "GET /version.txt 200"));
        assertEquals(1, Emu.count(log, "GET /channels.dat 200"));
        RecordStore rs = RecordStore.openRecordStore("sLauncherList", false);
        // Two records in the launcher store, the first starting with the version as a UTF string.
        assertEquals(2, rs.getNumRecords());
        assertEquals("1", new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF());
        rs.closeRecordStore();
    }

    @Test
    public void b_scrollsOnlyWhenTheHighlightLeavesTheWindow() throws Exception {
        // Six -2 presses take the highlight to row 6 and move the top row to 2, which fits five
        // visible rows, 2 to 6. Going back to row 4 and on to 5 stays inside that window, so the
        // top row doesn't move.
        for (int i = 0; i < 6; i++) {
            Emu.press(-2);
        }
        assertEquals(6, f("selectedIndex"));
        assertEquals(2, f("firstVisibleIndex"));
        Emu.press(-1);
        Emu.press(-1);
        Emu.press(-2);
        assertEquals(5, f("selectedIndex"));
        assertEquals(2, f("firstVisibleIndex"));
        // Key 107 moves the highlight up; five presses from 5 reach 0 and pull the top row back to
        // 0.
        for (int i = 0; i < 5; i++) {
            Emu.press(107);
        }
        assertEquals(0, f("selectedIndex"));
        assertEquals(0, f("firstVisibleIndex"));
    }

    @Test
    public void c_optionsCancel() throws Exception {
        // -5 opens the options popup and two -2 presses reach its third entry. Pressing -5 there
        // closes the popup with nothing done: popupIndex resets to 0 and the highlight stays on
        // row 0.
        Emu.press(-5);
        assertTrue((Boolean) f("popupVisible"));
        Emu.press(-2);
        Emu.press(-2);
        Emu.press(-5);
        assertFalse((Boolean) f("popupVisible"));
        assertEquals(0, f("popupIndex"));
        assertEquals(0, f("selectedIndex"));
    }

    @Test
    public void d_helpScrolls() throws Exception {
        // The popup's second entry opens help, which turns the right soft label to Back until -7
        // closes it; -2 and -1 scroll its text by one line.
        Emu.press(-5);
        Emu.press(-2);
        Emu.press(-5);
        assertTrue((Boolean) f("helpVisible"));
        assertEquals("Back", f("softKeyRight"));
        assertTrue((Boolean) f("hasMoreText"));
        Emu.press(-2);
        assertEquals(1, f("textScroll"));
        Emu.press(-1);
        assertEquals(0, f("textScroll"));
        Emu.press(-7);
        assertFalse((Boolean) f("helpVisible"));
        assertEquals("About", f("softKeyRight"));
    }

    @Test
    public void e_aboutAndResume() throws Exception {
        Emu.press(-7);
        assertTrue((Boolean) f("aboutVisible"));
        Emu.press(-7);
        assertFalse((Boolean) f("aboutVisible"));
        // Calling startApp again, as on resume, keeps the same displayable instead of rebuilding
        // the launcher.
        Displayable before = SatelliteMidlet.display.getCurrent();
        MIDletBridge.getMIDletAccess().startApp();
        Emu.idle(SatelliteMidlet.display);
        assertSame(before, SatelliteMidlet.display.getCurrent());
    }

    @Test
    public void f_goHandsTheSiteToThePhone() throws Exception {
        // Row 1, then the popup's first entry, hands that channel's site to the platform, after
        // which the MIDlet ends.
        Emu.press(-2);
        Emu.press(-5);
        Emu.lastKey(-5);
        Emu.waitFor("the site URL", () -> Emu.printed().contains(
                "following URL: http://127.0.0.1:8101/site/green"));
        Emu.waitFor("the end", () -> Emu.ended(SatelliteMidlet.class));
    }
}
