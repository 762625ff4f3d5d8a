/*
 * Boots the launcher with descriptor edits that turn debug on, turn the cache off and point the
 * configuration URL at a port nothing listens on. The list must still load its seven items with no
 * version request, and Go must hand over the debug site.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

import com.brivonix.satellite.SatelliteMidlet;

import stubs.ChannelServer;

/** Debug mode loads from the local URL without the cache, and Go builds the debug site URL. */
public class ChannelDebugTest {

    @Test
    public void debugUsesTheLocalUrlAndTheDebugSite() throws Exception {
        Emu.captureOut();
        ChannelServer server = new ChannelServer(new File("stubs/data/channels"), 0);
        server.start();
        // Binding to port 0 and closing at once yields a port with no listener, so any request
        // sent there fails.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Emu.boot(SatelliteMidlet.class, Emu.jad("icc-debug: 0", "icc-debug: 1", "icc-cache: 1", "icc-cache: 0",
                "icc-sns-conf-url: http://127.0.0.1:8101/", "icc-sns-conf-url: http://127.0.0.1:" + closed + "/",
                "127.0.0.1:8101/", "127.0.0.1:" + server.getPort() + "/"));
        ChannelCanvasTest.canvas = ChannelCanvasTest.shown();
        assertEquals(7, ChannelCanvasTest.f("itemCount"));
        assertFalse(Emu.printed().contains("/version.txt"));
        Emu.press(-5);
        Emu.lastKey(-5);
        Emu.waitFor("the debug URL", () -> Emu.printed().contains("following URL: http://www.red.com"));
    }
}
