/*
 * Fills Renderer's static font slots, defines two menu styles and registers every screen under a
 * string key with bluelava, all in the constructor. readState and writeState move the records and
 * settings held in TetrisScreen's static fields, plus the sound flag in Config, to and from a data
 * stream in one fixed field order, so the two methods must be changed together. resetMode clears
 * only the records of the current mode. resetAll clears every record and sets the settings back to
 * their start values. showLogo opens the screen registered as "JMDTlogo".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameBootstrap {
	public GameBootstrap() {
		Renderer.smallFont = new BitmapFont("/a5.fnt");
		Renderer.titleFont = new BitmapFont("/alpha8.fnt");
		
		Renderer.labelFont = new BitmapFont("/a8y.fnt");
		Renderer.valueFont = new BitmapFont("/a10.fnt");
		Renderer.bodyFont = new BitmapFont("/a16.fnt");
		new BitmapFont("/alpha8b.fnt");
		
		// The two styles differ only in the sixth argument; WebsiteScreen builds its menu with the
		// "basic" style.
		StyledMenu.defineStyle(Renderer.labelFont, Renderer.titleFont, Renderer.titleFont, 4227327, 0, 16756800, "basic");
		StyledMenu.defineStyle(Renderer.labelFont, Renderer.titleFont, Renderer.titleFont, 4227327, 0, 0, "visit");
		// These keys are the names later passed to bluelava.show, for example "JMDTlogo" in
		// showLogo and "paused" in TetrisScreen.show.
		bluelava.registerScreen(new LogoScreen(), "JMDTlogo");
		bluelava.registerScreen(new CreditsScreen2(), "ttclegal");
		
		bluelava.registerScreen(new MainMenuScreen(), "arcadedemo");
		bluelava.registerScreen(new ArcadeAboutScreen(), "arcadeabout");
		
		bluelava.registerScreen(new MainMenuScreen2(), "mainmenu");
		bluelava.registerScreen(new ScoreScreen(), "records");
		bluelava.registerScreen(new HelpScreen(), "help");
		bluelava.registerScreen(new OptionsScreen(), "options");
		bluelava.registerScreen(new EraseScreen(), "clearscores");
		bluelava.registerScreen(new ModeScreen(), "gameselect");
		bluelava.registerScreen(new TetrisScreen(), "tetris");
		bluelava.registerScreen(new PauseScreen(), "paused");
		bluelava.registerScreen(new WebsiteScreen(), "website");
		bluelava.registerScreen(new BuyScreen(), "demoover");
		bluelava.registerScreen(new FullVersionScreen(), "unavail");
		bluelava.registerScreen(new ExitScreen(), "exitconfirm");
		// The same class is registered under a second key with FROM_MENU, so END GAME -> YES reaches the
		// reset("mainmenu") branch.
		bluelava.registerScreen(new ExitScreen(ExitScreen.FROM_MENU), "endgameconfirm");
		bluelava.registerScreen(new CreditsScreen(), "about");
		bluelava.registerScreen(new DemoPurchaseScreen(), "buydemo");
	}

	public final void showLogo() {
		bluelava.show("JMDTlogo", null);
	}

	/**
	 * The record is ten ints followed by a boolean, a byte, a boolean and a byte, which is 44
	 * bytes. Within mode 0 the order is score, level, rate, pace, lines, which differs from the
	 * field declaration order. A shorter stream throws EOFException to the caller, and the fields
	 * read before that point have already been overwritten.
	 */
	public final void readState(DataInputStream paramDataInputStream) throws IOException {
		TetrisScreen.bestScoreMode0 = paramDataInputStream.readInt();
		TetrisScreen.bestLevelMode0 = paramDataInputStream.readInt();
		TetrisScreen.bestRateMode0 = paramDataInputStream.readInt();
		TetrisScreen.bestPaceMode0 = paramDataInputStream.readInt();
		TetrisScreen.bestLinesMode0 = paramDataInputStream.readInt();
		
		TetrisScreen.bestScoreMode1 = paramDataInputStream.readInt();
		TetrisScreen.bestLevelMode1 = paramDataInputStream.readInt();
		TetrisScreen.bestLinesMode1 = paramDataInputStream.readInt();

		TetrisScreen.bestScoreMode2 = paramDataInputStream.readInt();
		TetrisScreen.bestTimeMode2 = paramDataInputStream.readInt();

		// The sound flag sits between the mode 2 time and the mode byte.
		Config.setSoundOn(paramDataInputStream.readBoolean());

		TetrisScreen.mode = paramDataInputStream.readByte();

		TetrisScreen.ghostOff = paramDataInputStream.readBoolean();
		TetrisScreen.difficulty = paramDataInputStream.readByte();
	}

	/**
	 * Writes the same 44 bytes in exactly the order readState expects; reordering either method
	 * breaks loading of saved data.
	 */
	public final void writeState(DataOutputStream paramDataOutputStream) throws IOException {
		paramDataOutputStream.writeInt(TetrisScreen.bestScoreMode0);
		paramDataOutputStream.writeInt(TetrisScreen.bestLevelMode0);
		paramDataOutputStream.writeInt(TetrisScreen.bestRateMode0);
		paramDataOutputStream.writeInt(TetrisScreen.bestPaceMode0);
		paramDataOutputStream.writeInt(TetrisScreen.bestLinesMode0);

		paramDataOutputStream.writeInt(TetrisScreen.bestScoreMode1);
		paramDataOutputStream.writeInt(TetrisScreen.bestLevelMode1);
		paramDataOutputStream.writeInt(TetrisScreen.bestLinesMode1);
		
		paramDataOutputStream.writeInt(TetrisScreen.bestScoreMode2);
		paramDataOutputStream.writeInt(TetrisScreen.bestTimeMode2);
		
		paramDataOutputStream.writeBoolean(Config.isSoundOn());

		paramDataOutputStream.writeByte(TetrisScreen.mode);

		paramDataOutputStream.writeBoolean(TetrisScreen.ghostOff);
		paramDataOutputStream.writeByte(TetrisScreen.difficulty);
	}

	/**
	 * A mode other than 0, 1 or 2 matches no case and changes nothing.
	 */
	public final void resetMode() {
		switch (TetrisScreen.mode) {
		case 0:
			TetrisScreen.bestScoreMode0 = 0;
			TetrisScreen.bestLevelMode0 = 0;
			TetrisScreen.bestLinesMode0 = 0;
			TetrisScreen.bestRateMode0 = 0;
			TetrisScreen.bestPaceMode0 = 0;
			break;
		case 1:
			TetrisScreen.bestScoreMode1 = 0;
			TetrisScreen.bestLevelMode1 = 0;
			TetrisScreen.bestLinesMode1 = 0;
			break;
		case 2:
			TetrisScreen.bestScoreMode2 = 0;
			// The mode 2 time starts at 9999, not 0, because GameResult records a mode 2 best only
			// when the new time is less than or equal to the stored one; with 0, no run above 0
			// tenths could ever become a best.
			TetrisScreen.bestTimeMode2 = 9999;
		}
	}

	/**
	 * Clears every record and also restores the sound flag, mode, ghostOff and difficulty
	 * to these start values.
	 */
	public final void resetAll() {
		TetrisScreen.bestScoreMode0 = 0;
		TetrisScreen.bestLevelMode0 = 0;
		TetrisScreen.bestLinesMode0 = 0;
		TetrisScreen.bestRateMode0 = 0;
		TetrisScreen.bestPaceMode0 = 0;

		TetrisScreen.bestScoreMode1 = 0;
		TetrisScreen.bestLevelMode1 = 0;
		TetrisScreen.bestLinesMode1 = 0;

		TetrisScreen.bestScoreMode2 = 0;
		TetrisScreen.bestTimeMode2 = 9999;

		Config.setSoundOn(true);

		TetrisScreen.mode = 0;

		TetrisScreen.ghostOff = true;
		TetrisScreen.difficulty = 1;
	}
}
