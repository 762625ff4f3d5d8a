/*
 * Holds the program-wide shared state (component references, key state, option flags, level) and
 * loads sprite images from packed resource files. loadSprites reads one named file into a
 * fixed-size buffer and records its sprite count; getSprite turns one entry of that buffer into an
 * Image using the offset table at its head; getSpriteFrames decodes every entry in turn and
 * reports progress to gameCanvas after each one. combineDemo must be set before loadSprites runs,
 * since its class is used to open the resource, and loadSprites must run before either getter
 * returns anything but null.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SystemData
{
	public static CombineDemo combineDemo = null;
	public static GameCanvas gameCanvas = null;
	public static SoundEngine soundEngine = null;
	public static DataStorage dataStorage = new DataStorage();
	public static GameFont gameFont;
	public static GameSettings gameSettings = null;

	public static long frameTime;
	public static int pressedKeys;

	public static int heldKeys;
	public static int spriteInset = 0;
	public static int gameVariant = 0;
	public static byte flagBits;
	public static boolean paused = false;
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = false;
	public static int level;

	/**
	 * Assembles a little-endian 32-bit int from four bytes starting at offset, e.g. bytes 0x10,
	 * 0x00, 0x00, 0x00 give 16.
	 */
	private static final int readInt(byte[] data, int offset)
	{
		int result = 0 ;
		result |= (data[offset+3] & 0xFF) << 24;
		result |= (data[offset+2] & 0xFF) << 16;
		result |= (data[offset+1] & 0xFF) << 8;
		result |= (data[offset+0] & 0xFF);
		return result;
	}

	public static void setGameVariant(int value)
	{
		gameVariant = (value & 1);
		// Only bit 0 of value is read, and spriteInset is copied from gameVariant, so both always end
		// up equal, 0 or 1.
		spriteInset = (gameVariant == 0) ? 0 : 1;
	}

	// sprite data
	private static String currentSpriteSet = null;
	private static int spriteBytesRead=0;
	private static int spriteCount=0;
	/**
	 * Set to -1 by reset, which getSprite treats as no sprite set loaded.
	 */
	private static int spriteSetIndex=0;
	private static byte[] spriteData;
	private static boolean spritesLoaded;

	/**
	 * Returns the sprite state to empty; spriteCount 0 and spritesLoaded false make both getters
	 * return null until the next load.
	 */
	public static void reset()
	{
		spriteSetIndex = -1;
		spritesLoaded = false;
		spriteBytesRead = 0;
		spriteData = null;
		spriteCount = 0;
	}

	public static boolean wideScreen = false;

	private final static String[] spriteFileNames = {"attract", "coffeebreak", "game", "maze"};
	/**
	 * Parallel to spriteFileNames; each entry is the buffer size for that file, and loading reads
	 * at most this many bytes.
	 */
	private final static int[] spriteFileSizes = {30000,20000,40000,20000};

	// load sprite data
	public static final void loadSprites(int spriteSetIndex)
	{
		// An out-of-range index leaves the current sprites untouched.
		if (spriteSetIndex >= spriteFileNames.length)
			return;

		// reset if already loaded
		if (spritesLoaded)
			reset();

		// The parameter hides the field, so the class name is needed to store it.
		SystemData.spriteSetIndex = spriteSetIndex;

		try
		{
			// read sprite data
			spriteBytesRead = 0;
			// The buffer is sized from the table for this set, so a file longer than its entry is
			// cut short.
			spriteData = new byte[spriteFileSizes[spriteSetIndex]];
			// Index 2, for example, opens "/game_sprites.dat" from the classpath root.
			InputStream is = combineDemo.getClass().getResourceAsStream("/"+spriteFileNames[spriteSetIndex]+"_sprites.dat");
			// File layout: an int count, then count start offsets, all little-endian. Each sprite
			// runs to the next offset, and the last runs to the number of bytes read.
			// A stream may hand back fewer bytes than asked for, so read until the end or a full buffer.
			int n;
			while (spriteBytesRead < spriteData.length && (n = is.read(spriteData, spriteBytesRead, spriteData.length - spriteBytesRead)) > 0)
				spriteBytesRead += n;
			is.close();

			// The count sits in the first four bytes; the offset table follows.
			spriteCount = readInt(spriteData, 0);
		}
		catch (Exception e)
		{
		}

		// Set even when reading failed. In that case spriteCount is still 0 from reset or the
		// initial value, so the getters return null.
		spritesLoaded = true;
	}


	// return sprites if loaded; else null
	public static final Image[] getSpriteFrames(int totalDuration)
	{
		Image frames[] = null;

		// Progress values are reported relative to the transition level read here, before any
		// sprite is decoded.
		int startAlpha = GameCanvas.transitionAlpha;
		try
		{
			if (!spritesLoaded)
				return null;

			if (spriteCount == 0)
				return null;

			// create frame buffer
			frames = new Image[spriteCount];

			for (int i=0; i<spriteCount; i++)
			{
				frames[i] = getSprite(i);

				// Multiplying before dividing keeps integer precision. With totalDuration 100 and
				// 4 sprites, this reports start+25, +50, +75 and +100.
				gameCanvas.onEvent(startAlpha+totalDuration*(i+1)/spriteCount);
			}

			// A final report of the full amount is sent after the loop.
			gameCanvas.onEvent(startAlpha+totalDuration);
		}
		catch (Exception e)
		{
		}
		// If an exception stops the loop, the array is still returned, with the undecoded entries
		// left null.
		return frames;
	}

	public static final Image getSprite(int index)
	{
		if (!spritesLoaded)
			return null;

		if (index >= spriteCount)
			return null;

		if (spriteSetIndex == -1)
			return null;

		Image sprite = null;

		try
		{
			// Shifting past the count puts sprite i's start offset at byte (i+1)*4. With 3
			// sprites, index 0 reads bytes 4 and 8 as begin and end.
			index++; // skip over count
			int begin = readInt(spriteData, index<<2);
			int end;
			// The last sprite has no following offset, so it ends at the number of bytes actually
			// read. With 3 sprites, index 2 becomes 3 and ends at spriteBytesRead.
			if (index == spriteCount)
				end = spriteBytesRead;
			else
				end = readInt(spriteData, (index+1)<<2);

			// Decoding errors are swallowed, leaving null as the result.
			sprite = Image.createImage(spriteData, begin, end-begin);
		}
		catch (Exception e)
		{
		}

		return sprite;
	}

	/**
	 * Two groups of six pages each, built from string fragments carrying <BR> and <C> tags for the
	 * text renderer.
	 */
	public static String[][][] helpText =
	{
		{
			{
				"Chomp on PAC-Dots and avoid the pesky ghosts in the mobile version of the classic arcade game, PAC-MAN!<BR>",
				"<BR>",
			},
			{
				"Guide PAC-MAN through the maze and chomp all the PAC-Dots and Power Pellets to clear each maze. Avoid the pesky ghosts!<BR>",
				"<BR>",
			},
			{
				"Chomp a Power Pellet to momentarily turn the ghosts blue. When they're blue you can eat them for bonus points. ",
				"Gobble up the fruit for extra bonus points. ",
				"<BR>",
				"<BR>",
				"<C>GAME MODES:<BR><BR>",
				"Original: Just like the arcade version.<BR><BR>",
				"Normal: Tuned for handset play, a little slower.<BR><BR>",
				"Easy: The easiest difficulty level, plus you get 2 extra lives.<BR>",
				"<BR>",
				"<BR><BR>",
			},
			{
				"<C>MOVEMENT:<BR><BR>",
				"Up: [Up] / [2] / [K]<BR>",
				"Down: [Down] / [8] / [N]<BR>",
				"Left: [Left] / [4] / [B]<BR>",
				"Right: [Right] / [6] / [M]<BR>",
				"<BR>",
				"<C>SOUND ON/OFF:<BR><BR>",
				"Press the [*] or [A] key to toggle game sounds ON/OFF. A little music note icon will appear when sound is ON. ",
				"If the sound ON icon appears but you cannot hear sounds, check your phone's sound settings.<BR>",
				"<BR>",
				"<C>VIBRATION ON/OFF:<BR><BR>",
				"Press the [#] or [L] key to toggle vibration ON/OFF. ",
				"A small phone icon with \"shake\" lines will appear when vibration is ON. ",
				"If the icon appears and you feel no vibration after playing a complete game, check your phone's vibration settings.<BR>",
				"<BR>",
			},
			{
				"In the early rounds, PAC-MAN moves through the tunnels much faster than the ghosts, so use this speed to run away when a ghost is hot on your tail.<BR><BR>",
				"Try turning slightly before you reach the next maze intersection. <BR><BR>",
				"Visit www.retrosoft.example for more hints and tips.<BR>",
				"<BR>",
			},
			{
				"For more information about this game, Retrosoft's other games, or legal information please visit www.retrosoft.example.<BR><BR>",
				"PAC-MAN\u00ae \u00A91980, 2007 RETROSOFT Ltd.<BR>",
				"<BR>",
				"Version 2.1.0",
				"<BR><BR>",
			},
		},
		{
			{
				"Chomp on PAC-Dots and avoid the pesky ghosts with the retro queen of the arcades in the mobile version of the classic arcade game, Ms. PAC-MAN!<BR>",
				"<BR>",
			},
			{
				"Guide Ms. PAC-MAN through the maze and chomp all the PAC-Dots and Power Pellets to clear each maze. Avoid the pesky ghosts!<BR>",
				"<BR>",
			},
			{
				"Chomp a Power Pellet to momentarily turn the ghosts blue. When they're blue you can eat them for bonus points. ",
				"Gobble up the fruit for extra bonus points. ",
				"<BR>",
				"<BR>",
				"<C>GAME MODES:<BR><BR>",
				"Original: Just like the arcade version.<BR><BR>",
				"Normal: Tuned for handset play, a little slower.<BR><BR>",
				"Easy: The easiest difficulty level, plus you get 2 extra lives.<BR>",
			},
			{
				"<C>MOVEMENT:<BR><BR>",
				"Up: [Up] / [2] / [K]<BR>",
				"Down: [Down] / [8] / [N]<BR>",
				"Left: [Left] / [4] / [B]<BR>",
				"Right: [Right] / [6] / [M]<BR>",
				"<BR>",
				"<C>SOUND ON/OFF:<BR><BR>",
				"Press the [*] or [A] key to toggle game sounds ON/OFF. A little music note icon will appear when sound is ON. ",
				"If the sound ON icon appears but you cannot hear sounds, check your phone's sound settings.<BR>",
				"<BR>",
				"<C>VIBRATION ON/OFF:<BR><BR>",
				"Press the [#] or [L] key to toggle vibration ON/OFF. ",
				"A small phone icon with \"shake\" lines will appear when vibration is ON. ",
				"If the icon appears and you feel no vibration after playing a complete game, check your phone's vibration settings. ",
				"<BR><BR>",
			},
			{
				"In the early rounds, Ms. PAC-MAN moves through the tunnels much faster than the ghosts, so use this speed to run away when a ghost is hot on your tail.<BR><BR>",
				"Try turning slightly before you reach the next maze intersection. <BR><BR>",
				"Visit www.retrosoft.example for more hints and tips.<BR>",
				"<BR>",
			},
			{
				"For more information about this game, Retrosoft's other games, or legal information please visit www.retrosoft.example.<BR><BR>",
				"MS. PAC-MAN\u00ae \u00A91980, 1982, 2007 RETROSOFT Ltd.<BR>",
				"<BR>",
				"Version 2.1.0",
				"<BR><BR>",
			},
		},
	};

}
