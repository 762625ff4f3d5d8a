/*
 * Boots MApp on the suite descriptor with output captured, then waits for it to print its exit
 * URI, with the query the hand-off builds, and then to end.
 */
import org.junit.Test;

/** The preload hand-off gives the phone its download URI and ends. */
public class MAppTest {

    @Test
    public void handsOverTheExitUriAndEnds() throws Exception {
        Emu.captureOut();
        Emu.boot(MApp.class, Emu.jad());
        Emu.waitFor("the exit URI", () -> Emu.printed().contains(
                "exit URI: http://vendor.example/app/preload/download.ashx?t=1&m=LX260&c=1"));
        Emu.waitFor("the end", () -> Emu.ended(MApp.class));
    }
}
