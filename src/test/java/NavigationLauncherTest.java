/*
 * Boots the navigation MIDlet with its default descriptor, then waits until its output names the
 * local navigation URL and the MIDlet has ended.
 */
import org.junit.Test;

import com.TeleNavMidlet;

/** The navigation launcher hands the URL property to the phone and ends. */
public class NavigationLauncherTest {

    @Test
    public void handsTheUrlToThePhoneAndEnds() throws Exception {
        Emu.captureOut();
        Emu.boot(TeleNavMidlet.class, Emu.jad());
        Emu.waitFor("the URL", () -> Emu.printed().contains("following URL: http://127.0.0.1:8101/navigation"));
        Emu.waitFor("the end", () -> Emu.ended(TeleNavMidlet.class));
    }
}
