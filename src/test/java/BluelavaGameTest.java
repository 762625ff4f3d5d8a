/*
 * Plays the demo through the emulator. Tests run in name order on one MIDlet booted once, and most
 * of them start or reuse a game through Lava.play. Board contents are set directly under the
 * game's lock so that the game thread never sees a half-built state. The board is then read back
 * through filled, and the piece overlay is drawn into an offscreen image and scanned by inked. The
 * last two tests go together: l leaves the demo-over screen up, and m presses its buy key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing the demo: drops, holds, line clears, the outline, pause and resume, game over, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluelavaGameTest {

    @BeforeClass
    public static void boot() throws Exception {
        Lava.boot();
    }

    /**
     * Counts filled cells over the whole 10×30 board.
     */
    static int filled(Board board) {
        int n = 0;
        for (int row = 0; row < 30; row++) {
            for (int col = 0; col < 10; col++) {
                n += board.isFilled(col, row) ? 1 : 0;
            }
        }
        return n;
    }

    /** Waits until a piece other than this one is in play. */
    static void nextPiece(GameThread game, ActivePiece piece) throws Exception {
        // The new piece must also accept input and be in state 0, so the test never sends keys
        // during the lock-in.
        Emu.waitFor("the next piece", 2000, () -> game.overlay != piece && game.inputEnabled && game.state == 0);
    }

    @Test
    public void a_playStartsARunningGame() throws Exception {
        Lava.to("mainmenu");
        Lava.keys(Lava.FIRE);
        Emu.waitFor("the game", 1000, () -> Lava.on("tetris") && Lava.game() != null && Lava.game().isAlive()
                && Lava.game().overlay != null && Lava.game().inputEnabled);
        assertFalse(bluelava.highlightActive);
    }

    @Test
    public void b_hardDropLocksThePiece() throws Exception {
        GameThread game = Lava.play();
        ActivePiece piece = game.overlay;
        int top = piece.y;
        Lava.keys('2');
        nextPiece(game, piece);
        assertEquals(4, filled(game.board));
        // An empty board leaves exactly the piece's 4 cells. Scoring is 2 per row dropped, so a
        // 20-row drop adds 40.
        assertEquals(2 * (piece.y - top), game.stats.score);
        assertTrue(game.overlay.fits());
    }

    @Test
    public void c_holdWorksOncePerPiece() throws Exception {
        GameThread game = Lava.play();
        ActivePiece first = game.overlay;
        Lava.keys('0');
        assertSame(first.piece, game.heldPiece.piece);
        ActivePiece second = game.overlay;
        assertNotSame(first, second);
        // A second hold on the piece that came out of the first hold is ignored: both the held
        // piece and the piece in play stay the same.
        Lava.keys('0');
        assertSame(first.piece, game.heldPiece.piece);
        assertSame(second, game.overlay);
    }

    @Test
    public void d_fullRowClearsAndScores() throws Exception {
        GameThread game = Lava.play();
        int score, drop, below = 0;
        ActivePiece piece;
        synchronized (game) {
            piece = game.overlay;
            // Places the piece on an empty probe board at its landing row to find which bottom-row
            // columns it will fill. Every other column of row 29 is filled in, so the drop
            // completes exactly that row. below counts the piece's own cells that land in that
            // row.
            int row = piece.landingRow();
            Board probe = new Board();
            piece.piece.placeInBoard(probe, piece.x, row, piece.rotation);
            for (int col = 0; col < 10; col++) {
                if (!probe.isFilled(col, 29)) {
                    game.board.getRow(29).set(col, (byte) 1, (byte) 0);
                } else {
                    below++;
                }
            }
            score = game.stats.score;
            drop = row - piece.y;
            game.hardDrop();
        }
        nextPiece(game, piece);
        assertEquals(4, game.stats.linesRemaining);
        assertEquals(score + 2 * drop + game.stats.multiplier, game.stats.score);
        assertEquals(0, game.board.countFullRows());
        // Clearing row 29 removes the piece cells that landed there, so 4 - below of its cells
        // remain.
        assertEquals(4 - below, filled(game.board));
    }

    static boolean inked(Image image, int fromY) {
        // Scans an 80×160 image, starting at row fromY, for any pixel that isn't white.
        int[] px = new int[80 * 160];
        image.getRGB(px, 0, 80, 0, 0, 80, 160);
        for (int i = fromY * 80; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    static Image overlay(ActivePiece piece) {
        Image image = Image.createImage(80, 160);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 80, 160);
        // Cell size 8 fits a 10-column board into the 80-pixel width.
        piece.drawOverlay(g, 0, 0, 8);
        return image;
    }

    @Test
    public void e_ghostDrawsTheLandingOutline() throws Exception {
        Lava.play();
        ActivePiece piece = new ActivePiece(new PieceShape6(), new Board());
        TetrisScreen.ghostOff = false;
        // With the outline on, ink appears from pixel row 140 down, where the piece would land on
        // an empty board. With it off, that area stays white, but the piece itself is still drawn
        // near the top.
        assertTrue(inked(overlay(piece), 140));
        TetrisScreen.ghostOff = true;
        assertFalse(inked(overlay(piece), 140));
        assertTrue(inked(overlay(piece), 0));
    }

    @Test
    public void f_pauseAndResume() throws Exception {
        GameThread game = Lava.play();
        Lava.keys(Lava.F1);
        assertTrue(Lava.on("paused"));
        assertTrue(game.stats.paused);
        Lava.keys(Lava.FIRE);
        assertTrue(Lava.on("tetris"));
        assertFalse(game.stats.paused);
    }

    @Test
    public void g_soundOffInThePauseBoxIsKept() throws Exception {
        Config.setSoundOn(true);
        Lava.play();
        // Opens the pause box, moves to the sound entry, toggles it, then moves back up to resume.
        // The off setting must also be saved as 0 in preference byte 40.
        Lava.keys(Lava.F1, Lava.DOWN, Lava.FIRE, Lava.UP, Lava.FIRE);
        assertTrue(Lava.on("tetris"));
        assertFalse(Config.isSoundOn());
        assertEquals(0, Lava.prefs()[40]);
    }

    @Test
    public void h_midletPauseShowsPausedAndResumeKeepsIt() throws Exception {
        GameThread game = Lava.play();
        bluelava.instance.pauseApp();
        assertTrue(Lava.on("paused"));
        // Resuming the MIDlet keeps the pause screen and the same game thread; the game is not
        // unpaused by itself.
        bluelava.instance.startApp();
        assertTrue(Lava.on("paused"));
        assertTrue(game.stats.paused);
        assertSame(game, Lava.game());
    }

    @Test
    public void i_pauseAfterResumeOnTheTitleMenu() throws Exception {
        Lava.to("mainmenu");
        bluelava.instance.pauseApp();
        bluelava.instance.startApp();
        assertTrue(Lava.on("mainmenu"));
        Lava.play();
        bluelava.instance.pauseApp();
        assertTrue(Lava.on("paused"));
        bluelava.instance.startApp();
    }

    @Test
    public void j_hiddenCanvasDuringAGameKeepsTheGame() throws Exception {
        GameThread game = Lava.play();
        assertFalse(bluelava.highlightActive);
        bluelava.canvas.hideNotify();
        bluelava.instance.pauseApp();
        bluelava.instance.startApp();
        assertTrue(Lava.on("paused"));
        assertSame(game, Lava.game());
        assertTrue(game.isAlive());
    }

    @Test
    public void k_stackingOutEndsTheDemo() throws Exception {
        GameThread game = Lava.play();
        synchronized (game) {
            // Column 9 is left empty so that no row clears, and rows 10–29 stand high enough for
            // the next piece to stack out.
            for (int row = 10; row < 30; row++) {
                for (int col = 0; col < 9; col++) {
                    game.board.getRow(row).set(col, (byte) 1, (byte) 0);
                }
            }
        }
        Emu.waitFor("game over", 2000, () -> game.isOver());
        assertFalse(game.inputEnabled);
        assertTrue(Lava.on("tetris"));
        // Game over first disables input and stays on the game screen. The demo-over screen
        // follows, and then the game thread ends.
        Emu.waitFor("the demo-over screen", 2000, () -> Lava.on("demoover"));
        game.join(2000);
        assertFalse(game.isAlive());
    }

    @Test
    public void l_exitYesShowsTheDemoOverScreen() throws Exception {
        Lava.to("mainmenu");
        ((MainMenuScreen2) Lava.top()).selected = 7;
        Lava.keys(Lava.FIRE, Lava.DOWN, Lava.FIRE);
        assertTrue(Lava.on("demoover"));
    }

    @Test
    public void m_demoOverBuyOpensBuyUri() throws Exception {
        // Runs on the demo-over screen left up by the previous test.
        Emu.lastKey(Lava.F2);
        Lava.opened("http://127.0.0.1:8104/buy");
    }
}
