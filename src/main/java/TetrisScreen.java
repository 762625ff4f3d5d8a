/*
 * Hosts the game by holding a GameThread and a GameBoardRenderer. Its static fields also keep the
 * records and settings that GameBootstrap saves and GameResult updates. The call named pause
 * builds the game and board the first time and later re-lays them out; resume starts the thread,
 * refresh pauses it while running, and exit tears everything down, including the key-repeat timer.
 * Key codes are mapped in groups onto each game action, and a held left or right is repeated by a
 * Timer. show marks the game to stay paused and opens the "paused" screen.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class TetrisScreen extends BaseScreen {
	public GameThread game;
	public GameBoardRenderer board;
	/**
	 * Set by resume once the thread has started, and cleared by exit and by enter when no game
	 * exists; refresh and show act only while it is true.
	 */
	public static boolean running = false;

	public static byte mode;
	public static int bestScoreMode0;
	public static int bestLevelMode0;
	public static int bestRateMode0;
	public static int bestPaceMode0;
	public static int bestLinesMode0;
	public static int bestScoreMode1;
	public static int bestLevelMode1;
	public static int bestLinesMode1;
	public static int bestScoreMode2;
	public static int bestTimeMode2;
	public static boolean ghostOff;
	public static byte difficulty;
	public static Timer repeatTimer;
	public static boolean keepPaused = false;

	public final void enter(Object paramObject) {
		active = true;

		if (game == null)
			running = false;
	}

	public final void exit() {
		running = false;
		if (repeatTimer != null) {
			repeatTimer.cancel();
			repeatTimer = null;
		}
		if (game != null) {
			game.shutdown();
			game = null;
		}
		if (board != null) {
			board.releaseImages();
			board = null;
		}
	}

	public final void pause() {
		try {
			if (game == null) {
				// The first call creates the game and lays out the board for the full screen;
				// later calls reset the board to x 20 and the current screen size, then relayout
				// for the game's current level.
				bluelava.advanceHighlight();
				game = new GameThread();
				board = new GameBoardRenderer();
				board.layout(bluelava.getScreenWidth(), bluelava.getScreenHeight());
			} else {
				board.boardX = 20;
				board.screenWidth = bluelava.getScreenWidth();
				board.screenHeight = bluelava.getScreenHeight();
				board.relayout(game.stats.level);
				// keepPaused, set by show, keeps the game paused instead of unpausing it here.
				if (!keepPaused) {
					game.unpause();
				}
			}
		} catch (Exception localException) {
		}
	}

	public final void resume() {
		try {
			// A thread that has already ended also reports that it is not alive; starting it again
			// throws, and the empty catch swallows that, leaving running unchanged.
			if ((game != null) && (!game.isAlive())) {
				game.start();
				running = true;
			}
		} catch (Exception localException) {
		}
	}

	public final void refresh() {
		if ((game != null) && (running))
			game.pause();
	}

	public final void show() {
		System.out.println("loaded is " + running);
		// Marks the game to stay paused before opening the pause screen, which only happens while
		// running.
		keepPaused = true;
		if (running)
			bluelava.show("paused", null);
	}

	public final void paint(Graphics paramGraphics, boolean paramBoolean) {
		if (game != null) {
			board.render(paramGraphics, game);
			if (game.state == 0) {
				(Renderer.titleFont).drawText(paramGraphics, "MENU", 2, bluelava.screenHeight, 0);
			}
		}
	}

	public final boolean keyPressed(int paramInt) {
		// keyPressed requires pause to have created game first, since game is read before any
		// check.
		if (!game.inputEnabled)
			return true;
		switch (paramInt) {
		case 5:
		case 13:
		case 15:
		case 17:
		case 21:
		case 27:
		case 28:
			game.rotateClockwise();
			break;
		case 3:
		case 14:
		case 35:
			// The opposite flag is cleared before this one is set, so the repeat task follows only
			// the latest direction; one move happens at once, and the rest come from the timer.
			GameThread.rightHeld = false;
			game.moveLeft();
			GameThread.leftHeld = true;
			startKeyRepeat();
			break;
		case 4:
		case 16:
		case 26:
			GameThread.leftHeld = false;
			game.moveRight();
			GameThread.rightHeld = true;
			startKeyRepeat();
			break;
		case 10:
		case 30:
		case 31:
			game.hold();
			break;
		case 1:
		case 12:
		case 32:
			game.hardDrop();
			break;
		case 2:
		case 18:
		case 34:
			game.onDownPressed();
			break;
		case 11:
		case 19:
		case 20:
		case 29:
		case 33:
			game.rotateCounterClockwise();
			break;
		// Keys 25 and 23 route to the same path as show, which opens the pause screen only while
		// running.
		case 25:
		case 23:
			keepPaused = true;
			show();
			break;
		}

		return true;
	}

	public final boolean keyReleased(int paramInt) {
		// keyReleased also requires game to exist; releasing a direction key clears its flag,
		// which makes the repeat task cancel itself on its next run.
		if (!game.inputEnabled)
			return true;
		switch (paramInt) {
		case 3:
		case 14:
		case 35:
			GameThread.leftHeld = false;
			break;
		case 4:
		case 16:
		case 26:
			GameThread.rightHeld = false;
			break;
		case 2:
		case 18:
		case 34:
			game.onDownReleased();
		}

		return true;
	}

	// Repeats the held left/right move until the key is released
	public final void startKeyRepeat() {
		// Cancelling the earlier timer first keeps only one repeat task alive.
		if (repeatTimer != null) {
			repeatTimer.cancel();
			repeatTimer = null;
		}
		// The task keeps its own timer and game: a later key or exit() may replace or clear the
		// fields while it runs.
		final Timer timer = new Timer();
		final GameThread repeated = game;
		repeatTimer = timer;
		// The first repeat comes after 200 ms, then one every 50 ms, which is 20 moves a second
		// while the key is held; once neither flag is set, the task cancels its own timer.
		repeatTimer.schedule(new TimerTask() {
			public void run() {
				if (GameThread.leftHeld) {
					repeated.moveLeft();
				} else if (GameThread.rightHeld) {
					repeated.moveRight();
				} else {
					timer.cancel();
				}
			}
		}
		, 200L, 50L);
	}
}
