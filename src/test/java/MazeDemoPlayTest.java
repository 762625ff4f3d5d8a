/*
 * Plays one maze-demo session through the real canvas and game thread: answers the sound question,
 * starts a game, eats dots to raise the fruit, pauses two ways, loses a life, visits the help
 * page, ends the game, runs out of time and clears the maze. Tests share the single boot and the
 * GameSettings in SystemData, each expecting the screen and state the previous one left, so
 * name-ascending order matters; the two g_ methods run caught before held because of their names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Games of the maze demo played through the canvas; the methods take its jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MazeDemoPlayTest {

    /**
     * Set when the fruit appears in c and read by d to time its ten seconds.
     */
    static long fruitShown;

    @BeforeClass
    public static void boot() throws Exception {
        MazeDemo.boot();
        Emu.waitFor("the sound question", 5000, () -> MazeDemo.titleState() == 6);
    }

    static GameSettings game() {
        return MazeDemo.game();
    }

    static int screenState() throws Exception {
        return (Integer) MazeDemo.f("screenState");
    }

    /** While READY shows nothing moves: the ghosts are kept in the house for the jobs that follow. */
    static void ghostsStayHome() {
        for (int i = 0; i < 4; i++) {
            // A huge wait timer with released at 0 keeps every ghost in the house until a test
            // moves one.
            game().ghosts[i].waitTimer = 1000000;
            game().ghosts[i].released = 0;
        }
    }

    static void awaitPlay() throws Exception {
        Emu.waitFor("play", 6000, () -> game().state == 3);
    }

    @Test
    public void a_noOnALaterRunGoesToTheTitle() throws Exception {
        // Level 0 marks a later run, so the right soft key (no) turns sound off and goes straight
        // to the title instead of the game choice.
        SystemData.level = 0;
        MazeDemo.key(MazeDemo.RIGHT_SOFT);
        assertFalse(SystemData.soundEnabled);
        Emu.waitFor("the title", 2000, () -> MazeDemo.titleState() == 10);
    }

    @Test
    public void b_readyThenPlay() throws Exception {
        MazeDemo.newGame();
        long ready = System.currentTimeMillis();
        // Default start: 3 lives and 30000 on the clock, with the life in play shown while READY
        // is up.
        assertEquals(3, game().lives);
        assertEquals(30000, game().timeLeft);
        assertTrue(game().extraLifeShown);
        assertFalse(SystemData.gameCanvas.hasSoftLabels());
        // 69 makes the next dot the 70th, which raises the fruit that test c waits for.
        game().dotsEaten = 69;
        ghostsStayHome();
        Emu.waitFor("the life in play taken off", 4000, () -> !game().extraLifeShown);
        assertEquals(2, game().state);
        awaitPlay();
        // READY holds for more than 3.5 seconds, and the clock runs once play starts.
        assertTrue(System.currentTimeMillis() - ready > 3500);
        assertTrue(SystemData.gameCanvas.hasSoftLabels());
        long left = game().timeLeft;
        Thread.sleep(300);
        assertTrue(game().timeLeft < left);
    }

    @Test
    public void c_rightTurnsThePlayerAndDotsCount() throws Exception {
        Emu.waitFor("the 70th dot", 2000, () -> game().fruitState != 0);
        fruitShown = System.currentTimeMillis();
        // Press and release are sent apart so the key stays held while the player runs right past
        // x 140 from its start at 128.
        Emu.access().keyPressed(MazeDemo.RIGHT);
        Emu.waitFor("the player going right", 3000, () -> game().player.posX > 140);
        Emu.access().keyReleased(MazeDemo.RIGHT);
        assertTrue(game().dotsEaten > 70);
        // Each dot scores 1 on top of the 69 preset ones, so 75 eaten gives a score of 6.
        assertEquals(game().dotsEaten - 69, game().score);
    }

    @Test
    public void d_fruitShowsForTenSeconds() throws Exception {
        assertEquals(6, game().fruitState);
        assertEquals(128, game().bonus.posX);
        assertEquals(148, game().bonus.posY);
        Emu.waitFor("the fruit gone", 12000, () -> game().fruitState == 0);
        // The 9000 bound leaves slack for polling.
        assertTrue(System.currentTimeMillis() - fruitShown > 9000);
    }

    @Test
    public void e_pauseStopsTheClock() throws Exception {
        // Right soft pauses and relabels itself Resume; the clock holds while paused and, once
        // resumed, loses less than a second in 300 ms.
        MazeDemo.key(MazeDemo.RIGHT_SOFT);
        assertTrue(game().paused);
        assertEquals("Resume", Emu.field(SystemData.gameCanvas, "rightLabel"));
        long left = game().timeLeft;
        Thread.sleep(500);
        assertEquals(left, game().timeLeft);
        MazeDemo.key(MazeDemo.RIGHT_SOFT);
        assertFalse(game().paused);
        Thread.sleep(300);
        assertTrue(game().timeLeft < left && game().timeLeft > left - 1000);
    }

    @Test
    public void f_midletPauseAndResume() throws Exception {
        // pauseApp sets both the MIDlet flag and the game's pause; startApp clears only the MIDlet
        // flag, so the game waits for the right soft key.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(SystemData.paused);
        assertTrue(game().paused);
        long left = game().timeLeft;
        Thread.sleep(300);
        assertEquals(left, game().timeLeft);
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(SystemData.paused);
        assertTrue(game().paused);
        MazeDemo.key(MazeDemo.RIGHT_SOFT);
        assertFalse(game().paused);
    }

    @Test
    public void g_caughtCostsALife() throws Exception {
        GhostAI red = game().ghosts[0];
        PlayerAI player = game().player;
        // Red is dropped still and released on the player, so the next tick catches: player state
        // 1, then 2 while dying, then READY as game state 10 with one life fewer and the player
        // back at x 128.
        red.posX = player.posX;
        red.posY = player.posY;
        red.stepX = 0;
        red.stepY = 0;
        red.state = 0;
        red.released = 1;
        Emu.waitFor("caught", 1000, () -> player.state == 1);
        Emu.waitFor("dying", 2000, () -> player.state == 2);
        Emu.waitFor("READY", 3000, () -> game().lives == 2 && game().state == 10);
        assertEquals(0, player.state);
        assertEquals(128, player.posX);
        awaitPlay();
    }

    @Test
    public void g_heldDownScrollsTheHelpPageWithADelay() throws Exception {
        // Left soft, three DOWNs and FIRE, then three more and FIRE reach the help page (26); one
        // line moves at once, and no repeat comes from holding 100 ms more and waiting 300 ms
        // after release.
        MazeDemo.key(MazeDemo.LEFT_SOFT);
        MazeDemo.keys(MazeDemo.DOWN, 3);
        MazeDemo.key(MazeDemo.FIRE);
        MazeDemo.keys(MazeDemo.DOWN, 3);
        MazeDemo.key(MazeDemo.FIRE);
        assertEquals(26, screenState());
        Emu.access().keyPressed(MazeDemo.DOWN);
        Emu.waitFor("one line down", 1000, () -> MazeDemo.menu().getSelectedRow() == 1);
        Thread.sleep(100);
        Emu.access().keyReleased(MazeDemo.DOWN);
        Thread.sleep(300);
        assertEquals(1, MazeDemo.menu().getSelectedRow());
        MazeDemo.keys(MazeDemo.RIGHT_SOFT, 3);
        assertEquals(-1, screenState());
    }

    @Test
    public void h_pauseMenuEndsTheGame() throws Exception {
        // The pause menu is 27; its fifth row leads to 31, where left soft ends the game on the
        // GAME OVER dialog (37).
        MazeDemo.key(MazeDemo.LEFT_SOFT);
        assertEquals(27, screenState());
        MazeDemo.keys(MazeDemo.DOWN, 4);
        MazeDemo.key(MazeDemo.FIRE);
        assertEquals(31, screenState());
        MazeDemo.key(MazeDemo.LEFT_SOFT);
        assertEquals(37, screenState());
        assertTrue(((TextBox) MazeDemo.f("dialog")).text.startsWith("GAME OVER!"));
    }

    @Test
    public void j_timeUp() throws Exception {
        MazeDemo.key(MazeDemo.RIGHT_SOFT);
        Emu.waitFor("choose game", 2000, () -> MazeDemo.titleState() == 8);
        MazeDemo.key(MazeDemo.FIRE);
        MazeDemo.newGame();
        awaitPlay();
        // 100 left runs out within the wait; the clock stops at 0 and the soft labels go while the
        // game-over state shows.
        game().timeLeft = 100;
        Emu.waitFor("GAME OVER", 1000, () -> game().state == 37);
        assertEquals(0, game().timeLeft);
        assertFalse(SystemData.gameCanvas.hasSoftLabels());
        // The screen state is set before its dialog and labels; the Buy label comes last.
        Emu.waitFor("TIME UP", 4000, () -> screenState() == 35 && "Buy".equals(Emu.field(SystemData.gameCanvas, "leftLabel")));
        assertTrue(((TextBox) MazeDemo.f("dialog")).text.startsWith("TIME UP!"));
        // Earlier output may hold the same URL, so the count before the press is kept and only a
        // new line counts.
        int asked = Emu.count(Emu.printed(), "buy/0");
        MazeDemo.key(MazeDemo.LEFT_SOFT);
        Emu.waitFor("the buy URL", 2000, () -> Emu.count(Emu.printed(), "buy/0") > asked);
        MazeDemo.key(MazeDemo.RIGHT_SOFT);
        Emu.waitFor("choose game", 2000, () -> MazeDemo.titleState() == 8);
    }

    @Test
    public void k_lastDotClearsTheMaze() throws Exception {
        MazeDemo.key(MazeDemo.FIRE);
        MazeDemo.newGame();
        // 255 leaves the maze one dot from clear.
        game().dotsEaten = 255;
        // States 12 to 30 are the flash, during which no dialog is up; CLEAR TIME (36) follows
        // with Buy on the left soft key.
        Emu.waitFor("the flash", 8000, () -> game().state >= 12 && game().state <= 30);
        assertNull(MazeDemo.f("dialog"));
        Emu.waitFor("CLEAR TIME and Buy", 6000, () -> screenState() == 36 && "Buy".equals(Emu.field(SystemData.gameCanvas, "leftLabel")));
        String text = ((TextBox) MazeDemo.f("dialog")).text;
        // Either leading digit is accepted since the time depends on how fast the run went.
        assertTrue(text, text.startsWith("CLEAR TIME: 0.") || text.startsWith("CLEAR TIME: 1."));
    }
}
