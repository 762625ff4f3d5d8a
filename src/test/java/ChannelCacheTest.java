/*
 * Boots the launcher once against a ChannelServer that serves a temporary copy of the channel
 * data. It then runs two more ChannelCanvas loads on the same MIDlet and counts requests in the
 * server log to see what each load fetched. The record store written by the first load is what the
 * later loads consult.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.brivonix.satellite.SatelliteMidlet;

import stubs.ChannelServer;
import unnamed.ChannelCanvas;

/** The version check and RMS cache of the channel launcher, then its Exit. */
public class ChannelCacheTest {

    /**
     * Copies every file of the shared channel data into a fresh temporary directory, so a test can
     * edit or break files without touching what other tests serve.
     */
    static File copy() throws Exception {
        File dir = Files.createTempDirectory("channels").toFile();
        for (File f : new File("stubs/data/channels").listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        return dir;
    }

    @Test
    public void cacheServesUntilTheVersionChanges() throws Exception {
        Emu.captureOut();
        File data = copy();
        ChannelServer server = new ChannelServer(data, 0);
        server.start();
        Emu.boot(SatelliteMidlet.class, Emu.jad("127.0.0.1:8101/", "127.0.0.1:" + server.getPort() + "/"));
        ChannelCanvas shown = ChannelCanvasTest.shown();
        SatelliteMidlet midlet = (SatelliteMidlet) MIDletBridge.getCurrentMIDlet();

        // A second load with the version unchanged asks for the version again but takes the list
        // from the record store: two version requests, still one list download.
        ChannelCanvas cached = new ChannelCanvas(midlet);
        cached.run();
        String log = Emu.printed();
        assertEquals(2, Emu.count(log, "GET /version.txt 200"));
        assertEquals(1, Emu.count(log, "GET /channels.dat 200"));
        assertEquals(7, Emu.field(cached, "itemCount"));

        File txt = new File(data, "channels.txt");
        String text = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
        // Bumping the version line makes the next load download the list again and store the new
        // version as the UTF string at the head of record 1.
        Files.write(txt.toPath(), text.replace("version: 1", "version: 2").getBytes(StandardCharsets.UTF_8));
        new ChannelCanvas(midlet).run();
        assertEquals(2, Emu.count(Emu.printed(), "GET /channels.dat 200"));
        RecordStore rs = RecordStore.openRecordStore("sLauncherList", false);
        assertEquals("2", new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF());
        rs.closeRecordStore();

        // The extra canvases never replace the one on screen; key -6 on it ends the MIDlet.
        org.junit.Assert.assertSame(shown, SatelliteMidlet.display.getCurrent());
        Emu.lastKey(-6);
        Emu.waitFor("the end", () -> Emu.ended(SatelliteMidlet.class));
    }
}
