/*
 * Boots the navigation MIDlet with its URL property given as null, then checks that nothing was
 * handed over and that it has not ended.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.TeleNavMidlet;

/** Without the URL property the navigation launcher hands nothing over and stays started. */
public class NavigationNoUrlTest {

    @Test
    public void staysWithoutUrl() throws Exception {
        Emu.captureOut();
        Emu.boot(TeleNavMidlet.class, Emu.jad("URL:", null));
        Emu.waitFor("the start", () -> !Emu.ended(TeleNavMidlet.class));
        // The start check passes at once unless the MIDlet has already ended, so the one-second
        // pause is what gives any hand-over time to show in the output.
        Thread.sleep(1000);
        assertFalse(Emu.printed().contains("following URL"));
        assertFalse(Emu.ended(TeleNavMidlet.class));
    }
}
