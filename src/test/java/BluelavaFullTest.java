/*
 * Covers the paths that demo mode hides: stored game mode, erasing records, ending a game, the
 * forty-lines and three-minute modes, and paused time. Demo mode is switched off once, before any
 * test runs. The tests run in name order on one booted MIDlet, and e reuses the game that d
 * started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What lies behind the demo check, reached by this test setting demoMode off itself. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluelavaFullTest {

    @BeforeClass
    public static void boot() throws Exception {
        Lava.boot();
        bluelava.demoMode = false;
    }

    @Test
    public void a_anyModeIsStored() throws Exception {
        Lava.to("mainmenu");
        ((MainMenuScreen2) Lava.top()).selected = 1;
        // FIRE opens the mode choice, DOWN moves from mode 0 to 1, and FIRE stores it. The choice
        // is expected both in TetrisScreen.mode and in preference byte 41.
        Lava.keys(Lava.FIRE, Lava.DOWN, Lava.FIRE);
        assertTrue(Lava.on("mainmenu"));
        assertEquals(1, TetrisScreen.mode);
        assertEquals(1, Lava.prefs()[41]);
    }

    @Test
    public void b_eraseClearsOnlyTheCurrentModesRecords() throws Exception {
        TetrisScreen.mode = 0;
        TetrisScreen.bestScoreMode0 = 500;
        TetrisScreen.bestScoreMode1 = 700;
        Lava.to("mainmenu");
        ((MainMenuScreen2) Lava.top()).selected = 4;
        Lava.keys(Lava.FIRE);
        StyledMenu box = ((OptionsScreen) Lava.top()).menu;
        // Steps the options menu to entry 4, whatever entry it starts on.
        while (box.selected() != 4) {
            Lava.keys(Lava.DOWN);
        }
        Lava.keys(Lava.FIRE);
        assertTrue(Lava.on("clearscores"));
        Lava.keys(Lava.DOWN, Lava.FIRE);
        assertTrue(Lava.on("options"));
        assertEquals(0, TetrisScreen.bestScoreMode0);
        assertEquals(700, TetrisScreen.bestScoreMode1);
        // Bytes 20–23 hold mode 1's best score as a big-endian int. 700 is 0x000002BC, so the
        // bytes should be 0, 0, 0x02, 0xBC.
        assertEquals(700, ((Lava.prefs()[20] & 0xFF) << 24 | (Lava.prefs()[21] & 0xFF) << 16
                | (Lava.prefs()[22] & 0xFF) << 8 | (Lava.prefs()[23] & 0xFF)));
    }

    @Test
    public void c_endGameYesReturnsToTheTitleMenu() throws Exception {
        TetrisScreen.mode = 0;
        GameThread game = Lava.play();
        Lava.keys(Lava.F1, Lava.DOWN, Lava.DOWN, Lava.FIRE, Lava.DOWN, Lava.FIRE);
        assertTrue(Lava.on("mainmenu"));
        // Only the title menu remains on the screen stack, so the game screens were popped rather
        // than left below it.
        assertEquals(1, bluelava.screenStack.size());
        Emu.waitFor("the game to stop", 1000, () -> !game.isAlive());
    }

    @Test
    public void d_fortyLinesStartsWithGoalFortyAndRuns() throws Exception {
        TetrisScreen.mode = 2;
        GameThread game = Lava.play();
        assertEquals(40, game.stats.linesRemaining);
        Thread.sleep(1000);
        assertFalse(game.isOver());
    }

    @Test
    public void e_pausedTimeIsNotCounted() throws Exception {
        GameThread game = Lava.game();
        // Works back from the time played so far to the wall-clock moment play would have started
        // if no time had been paused.
        long start = System.currentTimeMillis() - (System.currentTimeMillis() - game.stats.startTime
                + game.stats.playTime);
        Lava.keys(Lava.F1);
        Thread.sleep(1500);
        Lava.keys(Lava.FIRE);
        assertTrue(Lava.on("tetris"));
        Thread.sleep(200);
        long now = System.currentTimeMillis();
        long played = now - game.stats.startTime + game.stats.playTime;
        // During 1.5 s of pause, played time must grow at least 1.4 s less than wall time. The 0.1
        // s margin covers key handling and the 200 ms wait.
        assertTrue(played < now - start - 1400);
    }

    @Test
    public void f_ultraEndsAfterThreeMinutesWithTheResultScreen() throws Exception {
        TetrisScreen.mode = 1;
        GameThread game = Lava.play();
        assertFalse(game.isOver());
        // playTime is written under the game's lock so that the game thread sees 180000 ms, three
        // minutes, on its next check.
        synchronized (game) {
            game.stats.playTime = 180000;
        }
        Emu.waitFor("the result screen", 3000, () -> Lava.on("records"));
        ScoreScreen result = (ScoreScreen) Lava.top();
        assertTrue(result.hasResult);
        // The first '5' comes while promptDelay is still positive and must leave the result screen
        // up. Only after the delay runs out does '5' go back to the title menu.
        Lava.keys('5');
        assertTrue(Lava.on("records"));
        Emu.waitFor("the prompt", 3000, () -> (Integer) Emu.field(result, "promptDelay") <= 0);
        Lava.keys('5');
        assertTrue(Lava.on("mainmenu"));
        assertEquals(1, bluelava.screenStack.size());
    }
}
