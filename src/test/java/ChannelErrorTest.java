/*
 * alert() is shared with the bad-data test: both boot the launcher against a ChannelServer with
 * extra descriptor edits and wait for the error Alert. Here the config file name is swapped for
 * one the server doesn't have. The Alert's Exit command, sent straight to commandAction, must end
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.brivonix.satellite.SatelliteMidlet;

import stubs.ChannelServer;

/** A config that can't be downloaded or parsed shows the error Alert, whose Exit ends the MIDlet. */
public class ChannelErrorTest {

    static Alert alert(ChannelServer server, String... edits) throws Exception {
        server.start();
        // The host pair comes first, then the caller's edits, in the one flat list Emu.jad takes.
        String[] all = new String[edits.length + 2];
        all[0] = "127.0.0.1:8101/";
        all[1] = "127.0.0.1:" + server.getPort() + "/";
        System.arraycopy(edits, 0, all, 2, edits.length);
        Emu.boot(SatelliteMidlet.class, Emu.jad(all));
        Emu.waitFor("the alert", () -> SatelliteMidlet.display.getCurrent() instanceof Alert);
        return (Alert) SatelliteMidlet.display.getCurrent();
    }

    @Test
    public void missingFileShowsTheAlertAndExitEnds() throws Exception {
        Alert alert = alert(new ChannelServer(new File("stubs/data/channels"), 0),
                "icc-sns-conf-file: channels.dat", "icc-sns-conf-file: missing.dat");
        assertEquals("Error", alert.getTitle());
        assertEquals("The channel list could not be loaded.", alert.getString());
        // FOREVER keeps the Alert up until Exit instead of timing it out.
        assertEquals(Alert.FOREVER, alert.getTimeout());
        SatelliteMidlet midlet = (SatelliteMidlet) MIDletBridge.getCurrentMIDlet();
        midlet.commandAction(new Command("Exit", Command.EXIT, 1), (Displayable) alert);
        Emu.waitFor("the end", () -> Emu.ended(SatelliteMidlet.class));
    }
}
