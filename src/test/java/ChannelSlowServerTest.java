/*
 * Accepts the launcher's connection on a plain socket and never answers, so the download hangs.
 * Meanwhile the loading canvas must show and the display's queue must drain, which shows the
 * request runs off the event thread. Closing the socket then makes the download fail, and the
 * Alert follows.
 */
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import com.brivonix.satellite.SatelliteMidlet;

import unnamed.ChannelCanvas;

/** The channel list downloads off the event thread; a server that drops the line shows the error Alert. */
public class ChannelSlowServerTest {

    @Test
    public void eventThreadStaysFreeWhileTheServerIsSilent() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The ten-second accept timeout makes the test fail instead of hanging if no
            // connection comes.
            server.setSoTimeout(10000);
            Emu.boot(SatelliteMidlet.class, Emu.jad("127.0.0.1:8101/", "127.0.0.1:" + server.getLocalPort() + "/"));
            Socket silent = server.accept();
            Emu.waitFor("the loading screen", () -> SatelliteMidlet.display.getCurrent() instanceof ChannelCanvas);
            Emu.idle(SatelliteMidlet.display);
            silent.close();
        }
        Emu.waitFor("the alert", () -> SatelliteMidlet.display.getCurrent() instanceof Alert);
    }
}
