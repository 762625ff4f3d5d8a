/*
 * Boots the game afresh and leaves the intro with Fire. The right soft key then toggles between
 * the main menu (2) and the exit prompt (3). The left soft key on the prompt ends the MIDlet and
 * sets exitRequested.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit from the main menu: No keeps the game, Yes ends the MIDlet. */
public class DCWindExitTest {

    @Test
    public void exitAsksThenEnds() throws Exception {
        DCWindTest.start();
        Emu.waitFor("the intro", () -> DCWindTest.mode() == DCWindTest.INTRO);
        DCWindTest.key(DCWindTest.FIRE);
        DCWindTest.shows(2);
        DCWindTest.key(DCWindTest.SOFT_R);
        DCWindTest.shows(3);
        DCWindTest.key(DCWindTest.SOFT_R);
        DCWindTest.shows(2);
        DCWindTest.key(DCWindTest.SOFT_R);
        DCWindTest.shows(3);
        DCWindTest.key(DCWindTest.SOFT_L);
        Emu.waitFor("the end", () -> Emu.ended(DCWind.class));
        assertTrue(AppHost.getInstance().exitRequested);
    }
}
