/*
 * Boots the maze demo once on a fresh store with its Internal-Version line replaced, then walks
 * splash, sound question, game choice, title toggles, main menu, options, about and new game. Each
 * test starts on the screen the previous one left and relies on the flags it set, so the
 * name-ascending order is part of the contract and renaming a method can break the chain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The maze demo's title and menus on a first run (empty store); the methods take its jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MazeDemoMenuTest {

    static long booted;

    @BeforeClass
    public static void boot() throws Exception {
        // Taken before boot so the first test can show that the splash and question held for at
        // least two seconds.
        booted = System.currentTimeMillis();
        // The descriptor's Internal-Version 1.0.0 line becomes 7.3.1, which the about test expects
        // as the last line.
        MazeDemo.boot("Internal-Version: 1.0.0", "Internal-Version: 7.3.1");
    }

    @Test
    public void a_splashThenSoundQuestion() throws Exception {
        Emu.waitFor("the splash", 2000, () -> MazeDemo.titleState() == 5);
        Emu.waitFor("the sound question", 3500, () -> MazeDemo.titleState() == 6);
        assertTrue(System.currentTimeMillis() - booted >= 2000);
        assertTrue(SystemData.gameCanvas.hasSoftLabels());
        assertEquals("START THE GAME WITH SOUND?", ((TextBox) MazeDemo.f("textBox")).text);
    }

    @Test
    public void b_yesOnFirstRunChoosesTheGame() throws Exception {
        // Cleared first so the assertion proves the left soft key (yes) turned sound on.
        SystemData.soundEnabled = false;
        MazeDemo.key(MazeDemo.LEFT_SOFT);
        assertTrue(SystemData.soundEnabled);
        Emu.waitFor("choose game", 2000, () -> MazeDemo.titleState() == 8);
        // On a first run yes leads to the game choice (menu 34) rather than the title; the play
        // test's later run goes straight to the title.
        assertEquals(34, MazeDemo.f("currentMenu"));
    }

    @Test
    public void c_chooseGameSwitchesTheVariant() throws Exception {
        MazeDemo.key(MazeDemo.DOWN);
        // Moving the cursor alone already switches the variant and sprite inset, before FIRE
        // confirms.
        assertEquals(1, MazeDemo.menu().getSelectedRow());
        assertEquals(1, SystemData.gameVariant);
        assertEquals(1, SystemData.spriteInset);
        MazeDemo.key(MazeDemo.FIRE);
        Emu.waitFor("the title", 2000, () -> MazeDemo.titleState() == 10);
        assertEquals(1, SystemData.gameVariant);
    }

    @Test
    public void d_starAndHashToggleAndTheTitleGoesOn() throws Exception {
        // On the title '*' toggles sound and '#' toggles vibration; sound was on from test b.
        MazeDemo.key('*');
        assertFalse(SystemData.soundEnabled);
        MazeDemo.key('#');
        assertTrue(SystemData.vibrationEnabled);
        // The array is read live, so counters[11] rising over 400 ms shows the title keeps running
        // after the toggles.
        int[] counters = (int[]) MazeDemo.f("counters");
        int before = counters[11];
        Thread.sleep(400);
        assertTrue(counters[11] > before);
        MazeDemo.key('#');
        MazeDemo.key('*');
        assertFalse(SystemData.vibrationEnabled);
        assertTrue(SystemData.soundEnabled);
        // 'a' and 'l' act like '*' and '#' and leave no held key; the last two presses undo them,
        // leaving sound on and vibration off for the options test.
        MazeDemo.key('a');
        assertFalse(SystemData.soundEnabled);
        assertEquals(0, SystemData.heldKeys);
        MazeDemo.key('l');
        assertTrue(SystemData.vibrationEnabled);
        assertEquals(0, SystemData.heldKeys);
        MazeDemo.key('l');
        MazeDemo.key('a');
    }

    @Test
    public void e_mainMenuLinksAndTheOtherGame() throws Exception {
        MazeDemo.key(MazeDemo.LEFT_SOFT);
        assertEquals(21, MazeDemo.f("currentMenu"));
        // The first main-menu row opens a buy URL and the menu stays open for the next keys.
        MazeDemo.key(MazeDemo.FIRE);
        Emu.waitFor("the buy URL", 2000, () -> Emu.printed().contains("following URL: http://127.0.0.1:8103/buy/1"));
        MazeDemo.keys(MazeDemo.DOWN, 5);
        MazeDemo.key(MazeDemo.FIRE);
        Emu.waitFor("the more-games URL", 2000, () -> Emu.printed().contains("following URL: http://127.0.0.1:8103/more"));
        // The row just above more games switches to the other game: variant back to 0, no menu
        // (-1), and the title (10) with its soft labels.
        MazeDemo.key(MazeDemo.UP);
        MazeDemo.key(MazeDemo.FIRE);
        assertEquals(0, SystemData.gameVariant);
        assertEquals(-1, MazeDemo.f("currentMenu"));
        assertEquals(10, MazeDemo.titleState());
        assertTrue(SystemData.gameCanvas.hasSoftLabels());
    }

    @Test
    public void f_optionsShowTheFlags() throws Exception {
        MazeDemo.key(MazeDemo.LEFT_SOFT);
        MazeDemo.keys(MazeDemo.DOWN, 2);
        MazeDemo.key(MazeDemo.FIRE);
        // Choice 0 means on and 1 off: sound is on and vibration off here, and FIRE on row 0 or
        // RIGHT on row 1 flips one of them.
        assertEquals(23, MazeDemo.f("currentMenu"));
        assertEquals(0, MazeDemo.menu().getChoice(0));
        assertEquals(1, MazeDemo.menu().getChoice(1));
        MazeDemo.key(MazeDemo.FIRE);
        assertFalse(SystemData.soundEnabled);
        assertEquals(1, MazeDemo.menu().getChoice(0));
        // '#' still toggles vibration inside the options menu, and the row's choice follows it.
        MazeDemo.key('#');
        assertTrue(SystemData.vibrationEnabled);
        assertEquals(0, MazeDemo.menu().getChoice(1));
        MazeDemo.key(MazeDemo.DOWN);
        MazeDemo.key(MazeDemo.RIGHT);
        assertFalse(SystemData.vibrationEnabled);
        assertEquals(1, MazeDemo.menu().getChoice(1));
        MazeDemo.key(MazeDemo.RIGHT_SOFT);
        assertEquals(21, MazeDemo.f("currentMenu"));
    }

    @Test
    public void g_aboutEndsWithTheVersion() throws Exception {
        // The cursor is still on options (row 2); DOWN and FIRE open menu 25, whose row above the
        // cursor opens 26, the page whose last label is the edited version.
        MazeDemo.key(MazeDemo.DOWN);
        MazeDemo.key(MazeDemo.FIRE);
        assertEquals(25, MazeDemo.f("currentMenu"));
        MazeDemo.key(MazeDemo.UP);
        MazeDemo.key(MazeDemo.FIRE);
        assertEquals(26, MazeDemo.f("currentMenu"));
        String[] lines = (String[]) Emu.field(MazeDemo.menu(), "choiceLabels");
        assertEquals("7.3.1", lines[lines.length - 1]);
        MazeDemo.key(MazeDemo.RIGHT_SOFT);
        MazeDemo.key(MazeDemo.RIGHT_SOFT);
        assertEquals(21, MazeDemo.f("currentMenu"));
        assertEquals(3, MazeDemo.menu().getSelectedRow());
    }

    @Test
    public void h_newGameOnEasyIsSaved() throws Exception {
        // Row 1 opens the new-game menu (22), where row 1's choice starts at 2 and RIGHT turns it
        // to 0; that start gives 5 lives against the 3 seen by default.
        MazeDemo.keys(MazeDemo.UP, 2);
        MazeDemo.key(MazeDemo.FIRE);
        assertEquals(22, MazeDemo.f("currentMenu"));
        assertEquals(2, MazeDemo.menu().getChoice(1));
        MazeDemo.key(MazeDemo.DOWN);
        MazeDemo.key(MazeDemo.RIGHT);
        assertEquals(0, MazeDemo.menu().getChoice(1));
        MazeDemo.key(MazeDemo.UP);
        MazeDemo.key(MazeDemo.FIRE);
        Emu.waitFor("the game", 3000, () -> MazeDemo.screen() instanceof GameScreen);
        assertEquals(5, MazeDemo.game().lives);
        // Both fields are scrambled before load, so the asserted 2 and 0 can only come from the
        // record saved when the game started.
        SystemData.flagBits = 0;
        SystemData.level = -1;
        SystemData.dataStorage.load();
        assertEquals(2, SystemData.flagBits);
        assertEquals(0, SystemData.level);
    }
}
