/*
 * Unit-level checks of the maze demo's text wrapping, drawing, menus, path finding, ghost and
 * fruit rules, saving and sprite loading. The emulator boots once so SystemData holds a canvas,
 * store and MIDlet; tests then build their own GameScreen through play, apart from the screen the
 * canvas shows, and drive it by calling Maze.tick or GameScreen.update directly. Each test sets
 * the static fields it relies on itself rather than taking them from an earlier test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the maze demo under its jobs, on game screens of its own beside the running title. */
public class MazeDemoRulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        MazeDemo.boot();
        Emu.waitFor("the sound question", 5000, () -> MazeDemo.titleState() == 6);
        SystemData.soundEnabled = false;
    }

    /** A new game of the variant on the ORIGINAL mode, put straight into play with no tasks. */
    static GameScreen play(int variant) {
        SystemData.setGameVariant(variant);
        // The variant is set first, and SystemData gets cleared flags and fresh settings before
        // the screen is made on the live canvas.
        SystemData.flagBits = 0;
        SystemData.gameSettings = new GameSettings(variant == 0 ? 1 : 0);
        GameScreen screen = new GameScreen(SystemData.gameCanvas, 0);
        // Emptying the task list and setting state 3 skips READY and puts the game straight into
        // play.
        screen.settings.tasks.removeAllElements();
        screen.settings.state = 3;
        return screen;
    }

    static Maze maze(GameScreen screen) throws Exception {
        // maze is not public, so it is read by reflection.
        return (Maze) Emu.field(screen, "maze");
    }

    @Test
    public void wrapTextBreaksCentresAndWraps() {
        String words = "one two three four five six seven eight nine ten eleven twelve";
        // Font -3 at 60 px: <C> marks a centred line (flag 1) and is stripped, a lone <BR> gives
        // an empty line, the sentence wraps into lines no wider than 60 with flag 0, and the
        // trailing <BR><BR> gives two empty lines.
        Object[] wrapped = GameFont.wrapText(-3, new String[] {"<C>TITLE<BR>", "<BR>", words + "<BR>", "<BR><BR>"}, 60);
        String[] lines = (String[]) wrapped[0];
        int[] flags = (int[]) wrapped[1];
        assertEquals(lines.length, flags.length);
        assertEquals("TITLE", lines[0]);
        assertEquals(1, flags[0]);
        assertEquals("", lines[1]);
        assertEquals("", lines[lines.length - 1]);
        assertEquals("", lines[lines.length - 2]);
        StringBuilder joined = new StringBuilder();
        for (int i = 2; i < lines.length - 2; i++) {
            assertEquals(0, flags[i]);
            assertTrue(lines[i], GameFont.stringWidth(-3, lines[i]) <= 60);
            joined.append(i > 2 ? " " : "").append(lines[i]);
        }
        assertTrue(lines.length > 6);
        // Rejoining the wrapped lines with single spaces gives the sentence back, so wrapping
        // neither drops nor splits a word.
        assertEquals(words, joined.toString());
    }

    @Test
    public void paragraphsAndOverlongWords() {
        // A blank line between newlines survives as an empty string, and lines that fit stay whole
        // at 170 px.
        assertArrayEquals(new String[] {"TIME UP!", "", "BUY"}, GameFont.wrapLines(0, "TIME UP!\n\nBUY", 170));
        String word = "WWWWWWWWWWWWWWWWWWWW";
        // A word wider than 30 px is cut into pieces that each fit and join back to the word with
        // nothing added or lost.
        String[] cut = GameFont.wrapLines(0, word, 30);
        assertTrue(cut.length > 1);
        StringBuilder joined = new StringBuilder();
        for (String piece : cut) {
            assertTrue(GameFont.stringWidth(0, piece) <= 30);
            joined.append(piece);
        }
        assertEquals(word, joined.toString());
    }

    @Test
    public void menuTitleAnchorDrawsCentred() {
        Image image = Image.createImage(100, 40);
        Graphics g = image.getGraphics();
        // Anchor 3 is HCENTER|VCENTER in MIDP, so MENU must be centred on (50, 20): every yellow
        // pixel font 1 draws must lie within half a line height and half the text width of that
        // point, give or take two pixels.
        GameFont.drawString(1, "MENU", g, 50, 20, 3);
        int h = GameFont.getLineHeight(1);
        int[] row = new int[100];
        boolean yellow = false;
        for (int y = 0; y < 40; y++) {
            image.getRGB(row, 0, 100, 0, y, 100, 1);
            for (int x = 0; x < 100; x++) {
                if ((row[x] & 0xFFFFFF) == 0xFFFF00) {
                    yellow = true;
                    assertTrue(y >= 20 - h / 2 - 1 && y <= 20 + h / 2 + 1);
                    assertTrue(x > 50 - GameFont.stringWidth(1, "MENU") / 2 - 2 && x < 50 + GameFont.stringWidth(1, "MENU") / 2 + 2);
                }
            }
        }
        assertTrue(yellow);
        // Font 0 with anchor 0 at the origin must also draw without throwing.
        GameFont.drawString(0, "ROW", g, 0, 0, 0);
    }

    @Test
    public void tallMenuRowsAndScrollBarStayOnScreen() throws Exception {
        String[] rows = new String[12];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = "ROW " + i;
        }
        Graphics g = Image.createImage(176, 210).getGraphics();
        for (String title : new String[] {"TALL", null}) {
            // Twelve rows with the last selected, with and without a title, painted twice: the
            // scroll track must fit the 210-pixel screen, every visible row must lie inside it,
            // and more than one but fewer than all rows may show.
            MenuOverlay menu = new MenuOverlay(title, rows, null, 20);
            menu.selectItem(11);
            menu.paint(g);
            menu.paint(g);
            TextBox track = (TextBox) Emu.field(menu, "scrollTrack");
            assertTrue(track.y >= 0 && track.y + track.height <= 210);
            int shown = 0;
            for (TextBox row : (TextBox[]) Emu.field(menu, "items")) {
                if ((Boolean) Emu.field(row, "visible")) {
                    shown++;
                    assertTrue(row.y >= track.y && row.y + row.height <= track.y + track.height);
                }
            }
            assertTrue(shown > 1 && shown < 12);
        }
    }

    @Test
    public void findPathTakesTheShortestWay() {
        // Each case compares the whole three-int answer for a start, a third argument and a target
        // tile.
        Maze maze = new Maze(null, 20);
        // the way down is shorter than the nearer-looking way right
        assertArrayEquals(new int[] {0, 1, 3}, maze.findPath(11, 18, 3, 15, 11));
        // the target lies behind: no turning back in a corridor
        assertArrayEquals(new int[] {-1, 0, 0}, maze.findPath(16, 25, 0, 18, 25));
        // back only where nothing else is open
        assertArrayEquals(new int[] {0, 1, 3}, maze.findPath(3, 0, 1, 3, 29));
        // through the tunnel: column 0 meets column 32
        assertArrayEquals(new int[] {-1, 0, 0}, maze.findPath(1, 8, 0, 31, 8));
        // The tunnel case holds when starting on column 0 itself.
        assertArrayEquals(new int[] {-1, 0, 0}, maze.findPath(0, 8, 0, 31, 8));
        // off the grid: the open neighbour nearest to it
        assertArrayEquals(new int[] {0, 1, 3}, maze.findPath(6, 1, 2, 6, 40));
        // A target far to the right gives a different answer from one far below.
        assertArrayEquals(new int[] {1, 0, 2}, maze.findPath(6, 1, 2, 40, 1));
    }

    @Test
    public void energizerFrightensAndGhostsScore() throws Exception {
        GameScreen screen = play(0);
        Maze maze = maze(screen);
        GameSettings game = screen.settings;
        GhostAI red = game.ghosts[0];
        int heading = red.direction;
        // Eating at 3,29 scores 5, starts the energizer and frightens red, whose direction becomes
        // heading ^ 2, so 1 becomes 3; ghost 3 stays unfrightened.
        maze.eatDot(3, 29);
        assertEquals(5, game.score);
        assertTrue(game.energizerActive);
        assertTrue(red.frightened);
        assertEquals(heading ^ 2, red.direction);
        assertFalse(game.ghosts[3].frightened);

        red.posX = game.player.posX;
        red.posY = game.player.posY;
        int dots = game.dotsEaten;
        // One tick with red on the player eats it for 20; the score is 5 plus 20 plus any dots
        // taken in that tick, and the player freezes for 14 ticks with the actors hidden.
        maze.tick();
        assertEquals(20, game.popupValue);
        assertEquals(25 + game.dotsEaten - dots, game.score);
        assertEquals(14, game.player.freezeTicks);
        assertFalse(maze.actorsVisible);
        long left = game.timeLeft;
        // Fourteen updates with short sleeps run out the freeze; the clock stands still
        // throughout, then red shows again as eaten and no longer frightened.
        for (int i = 0; i < 14; i++) {
            screen.update();
            Thread.sleep(15);
        }
        assertEquals(left, game.timeLeft);
        assertEquals(0, game.player.freezeTicks);
        assertTrue(maze.actorsVisible);
        assertTrue(red.eaten);
        assertFalse(red.frightened);

        GhostAI pink = game.ghosts[1];
        // Pink, forced out and frightened on the player, is the second ghost eaten and is worth
        // 40, twice the first.
        pink.released = 1;
        pink.state = 0;
        pink.frightened = true;
        pink.posX = game.player.posX;
        pink.posY = game.player.posY;
        maze.tick();
        assertEquals(40, game.popupValue);
        assertEquals(2, game.ghostsEaten);
    }

    @Test
    public void thirdGhostWaitsFortyThreeTicks() throws Exception {
        GameScreen screen = play(0);
        Maze maze = maze(screen);
        GhostAI ghost = screen.settings.ghosts[2];
        // After 43 ticks ghost 2 is still unreleased at its house spot (112, 116); within 60 more
        // it is released and has reached y 92.
        for (int i = 0; i < 43; i++) {
            maze.tick();
        }
        assertEquals(0, ghost.released);
        assertEquals(112, ghost.posX);
        assertEquals(116, ghost.posY);
        for (int i = 0; i < 60 && ghost.released == 0; i++) {
            maze.tick();
        }
        assertEquals(1, ghost.released);
        assertEquals(92, ghost.posY);
    }

    @Test
    public void secondGameFruitVisitsItsTilesAndLeaves() throws Exception {
        GameScreen screen = play(1);
        Maze maze = maze(screen);
        GameSettings game = screen.settings;
        FruitAI fruit = game.bonus;
        // In variant 1 the 70th dot raises the fruit at x 2 or 31 and y 8 or 15, placed at the
        // tile's centre row: tile 15 gives y 124.
        game.dotsEaten = 70;
        fruit.checkSpawn();
        assertEquals(6, game.fruitState);
        assertTrue(fruit.tileX == 2 || fruit.tileX == 31);
        assertTrue(fruit.tileY == 8 || fruit.tileY == 15);
        assertEquals(fruit.tileY * 8 + 4, fruit.posY);
        List<String> visited = new ArrayList<String>();
        // 20000 steps bound the loop in case the fruit never leaves.
        for (int i = 0; i < 20000 && game.fruitState != 0; i++) {
            // Only the fruit is stepped, so tick is advanced by hand before each updateTarget;
            // visited keeps a tile once per stay, and the walk must pass 11,18, then 20,12, then
            // 11,18 again before leaving at column 0 or 32 on row 8 or 15.
            game.tick++;
            fruit.updateTarget();
            assertTrue(maze.isOpen(fruit.tileX, fruit.tileY));
            String tile = fruit.tileX + "," + fruit.tileY;
            if (visited.isEmpty() || !visited.get(visited.size() - 1).equals(tile)) {
                visited.add(tile);
            }
        }
        assertEquals(0, game.fruitState);
        int first = visited.indexOf("11,18");
        int second = visited.subList(first, visited.size()).indexOf("20,12") + first;
        assertTrue(first >= 0 && second > first);
        assertTrue(visited.subList(second, visited.size()).contains("11,18"));
        String exit = visited.get(visited.size() - 1);
        assertTrue(exit, exit.matches("(0|32),(8|15)"));
        SystemData.setGameVariant(0);
    }

    @Test
    public void eatenFruitScoresThenShowsItsScore() throws Exception {
        GameScreen screen = play(0);
        Maze maze = maze(screen);
        GameSettings game = screen.settings;
        game.dotsEaten = 70;
        // With 70 dots and the player put at 132,148, one tick both raises the fruit and eats it
        // for 10, leaving the fruit state at 0.
        game.player.posX = 132;
        game.player.posY = 148;
        maze.tick();
        assertEquals(10, game.score);
        assertEquals(1, game.fruitsEaten);
        assertEquals(0, game.fruitState);
        // The queue is emptied, then 29 ticks add 29 entries: code 25 first and last at positions
        // 0 and 27, and code 22 at 28.
        game.drawQueue.removeAllElements();
        for (int i = 0; i < 29; i++) {
            maze.tick();
        }
        List<Object> events = new ArrayList<Object>(game.drawQueue);
        assertEquals(29, events.size());
        assertEquals(28, events.lastIndexOf(Byte.valueOf((byte) 22)));
        assertEquals(27, events.lastIndexOf(Byte.valueOf((byte) 25)));
        assertEquals(0, events.indexOf(Byte.valueOf((byte) 25)));
    }

    @Test
    public void layoutChangeRightAfterPausing() {
        GameScreen screen = play(0);
        // hide pauses the game, and a relayout straight after still queues code 18 while paused.
        screen.hide();
        assertTrue(screen.settings.paused);
        screen.relayout();
        assertTrue(screen.settings.drawQueue.contains(Byte.valueOf((byte) 18)));
    }

    @Test
    public void lastLifeEndsInGameOver() throws Exception {
        GameScreen screen = play(0);
        GameSettings game = screen.settings;
        game.lives = 1;
        GhostAI red = game.ghosts[0];
        red.posX = game.player.posX;
        red.posY = game.player.posY;
        // With one life a catch runs to GAME OVER (37) within 200 updates and never reaches states
        // 9 or 10, state 10 being the READY after a lost life in the play test; lives end at 0
        // with a dialog up.
        for (int i = 0; i < 200 && (Integer) Emu.field(screen, "screenState") != 37; i++) {
            screen.update();
            assertTrue(game.state != 9 && game.state != 10);
        }
        assertEquals(37, Emu.field(screen, "screenState"));
        assertEquals(0, game.lives);
        assertNotNull(Emu.field(screen, "dialog"));
    }

    @Test
    public void loadWithoutARecordIsAFirstRun() {
        // With no stored record load sets level to -1, the first-run mark, and leaves flagBits as
        // it was.
        SystemData.level = 0;
        SystemData.flagBits = 1;
        SystemData.dataStorage.load();
        assertEquals(-1, SystemData.level);
        assertEquals(1, SystemData.flagBits);
    }

    @Test
    public void spritePackHoldsFiftyImages() {
        // Loads sprite set 2, which assertPack reads back through getSpriteFrames(40).
        SystemData.loadSprites(2);
        assertPack();
    }

    /** A MIDlet of its own class loader, whose resource streams hand back at most 1000 bytes a read. */
    static class ShortReads extends CombineDemo {
    }

    @Test
    public void spritePackReadInPieces() throws Exception {
        // The loader defines ShortReads itself from the parent's class bytes, so that class's
        // resource lookups come back here, and every stream it returns gives at most 1000 bytes
        // per bulk read; sprite loading must loop to fill its buffer.
        ClassLoader loader = new ClassLoader(MazeDemoRulesTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(ShortReads.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] b = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
                    return defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Only bulk reads are capped; single-byte reads pass through the filter
                        // unchanged.
                        return super.read(b, off, Math.min(len, 1000));
                    }
                };
            }
        };
        // Unsafe.allocateInstance makes a ShortReads without running any constructor; it stands in
        // SystemData.combineDemo for the load, and the real MIDlet is put back in finally even
        // when loading throws.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        CombineDemo demo = SystemData.combineDemo;
        SystemData.combineDemo = (CombineDemo) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, loader.loadClass(ShortReads.class.getName()));
        try {
            SystemData.loadSprites(2);
        } finally {
            SystemData.combineDemo = demo;
        }
        // The same pack checks must pass whether the data arrived whole or in pieces.
        assertPack();
    }

    static void assertPack() {
        Image[] sprites = SystemData.getSpriteFrames(40);
        assertEquals(50, sprites.length);
        // Each row is index, width, height; index 0 is a 1 by 1 image, and the loop after checks
        // that none of the 50 is null.
        int[][] sizes = {{2, 18, 9}, {3, 9, 9}, {4, 18, 9}, {5, 9, 9}, {10, 15, 7}, {27, 33, 11}, {34, 27, 9},
            {37, 72, 9}, {45, 60, 7}, {46, 50, 7}, {48, 36, 7}, {49, 9, 9}, {0, 1, 1}};
        for (int[] s : sizes) {
            assertEquals(s[1], sprites[s[0]].getWidth());
            assertEquals(s[2], sprites[s[0]].getHeight());
        }
        for (Image sprite : sprites) {
            assertNotNull(sprite);
        }
    }
}
