import javax.microedition.lcdui.Graphics;

/**
 * Shows the result of a finished game or the best records.
 */
public final class ScoreScreen extends BaseScreen {

    /** how long the "game over" thing is on screen before it can be dismissed. */
    private int promptDelay;

	public boolean hasResult;

	public int score;
	public int level;
	public int lines;
	public int rate;
	public int pace;
	public int tenths;
	public String heading;

    /**
     * Initializes the displayed values.
     */
    public final void enter(Object parameter) {
        active = true;
        // 8 ticks of the 200 ms timer gives 1.6 s before the prompt shows and keys work.
        promptDelay = PROMPT_DELAY;

		score = 0;
		level = 0;
		lines = 0;
		rate = 0;
		pace = 0;
		tenths = 0;

		if (parameter != null) {
			// new game result
			GameResult result = (GameResult) parameter;

			hasResult = true;
			if (result.newBest) {
				heading = "NEW RECORD!";

			} else {
				heading =  "GAME OVER";
			}

			score = result.score;
			level = result.level;
			lines = result.lines;
			rate = result.rate;
			pace = result.pace;
			tenths = result.tenths;
			return;

		} else {
			// game score and rank display
			hasResult = false;

			heading = "RECORDS";
			// An unknown mode leaves everything 0, and drawOverlay() draws nothing.
			if (TetrisScreen.mode == 0) {
				score = TetrisScreen.bestScoreMode0;
				level = TetrisScreen.bestLevelMode0;
				lines = TetrisScreen.bestLinesMode0;
				rate = TetrisScreen.bestRateMode0;
				pace = TetrisScreen.bestPaceMode0;

			} else if (TetrisScreen.mode == 1) {
				// Mode 1 leaves rate and pace at 0.
				score = TetrisScreen.bestScoreMode1;
				level = TetrisScreen.bestLevelMode1;
				lines = TetrisScreen.bestLinesMode1;

			} else if (TetrisScreen.mode == 2) {
				// In mode 2 the best time goes in tenths, which is the value draw40LinesResults()
				// receives.
				score = TetrisScreen.bestScoreMode2;
				tenths = TetrisScreen.bestTimeMode2;
			}
		}
    }

	public final void resume() {
		// Each resume() adds one timer user, and refresh() releases one. These are called around
		// this screen being covered or removed.
		bluelava.startTimer();
	}

	public final void refresh() {
		bluelava.stopTimer();
	}

	/**
	 * Requests a repaint so that the game over prompt display can flicker.
	 */
    public final boolean onTimer() {
        // The count keeps going below 0. From then on every tick repaints, so the prompt is
        // redrawn.
        --promptDelay;
        if (promptDelay <= 0) {
			bluelava.repaint2();
        }
        // Returning true stops the timer loop at this screen.
        return true;
    }

    /**
     * Renders the scene to the backbuffer, as an overlay for the currently showing level.
     * @param g the graphics context to draw on.
     * @param width how wide the area we have to draw is in pixels.
     * @param height how high the area we have to draw is in pixels.
     */
    public final void drawOverlay(Graphics g, int width, int height) {
		switch (TetrisScreen.mode) {
			case 0:
				Renderer.drawMarathonResults(heading, score, level, lines, rate, pace);
				break;

			case 1:
				Renderer.drawUltraResults(heading, score, level, lines);
				break;

			case 2:
				Renderer.draw40LinesResults(heading, score, tenths);
				break;
		}
    }

    /**
     * Draws the game's state to the screen.
     * @param g the graphics context to draw onto.
     * @param all if true, draw the whole thing, including the level itself.
     */
    public final void paint(Graphics g, boolean all) {
		g.drawImage(bluelava.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

        // "press any key" if enough time has passed
        if (promptDelay <= 0) {
            Renderer.titleFont.drawText(g, "PRESS ANY KEY",
                bluelava.getScreenWidth() / 2, bluelava.screenHeight, 1);
        }
    }

    /**
     * Leaves the screen once the prompt is showing.
     */
    public final boolean keyPressed(int action) {
        // if enough time has passed
        if (promptDelay <= 0) {
			// Keys before the prompt are consumed and ignored. After a game result the menu
			// replaces this screen; the records view goes back.
			if (hasResult) {
				// back to the top
				bluelava.replace("mainmenu", null);
			} else {
				bluelava.goBack();
			}
        }
		return true;
    }

	private static final int PROMPT_DELAY = 8;
}
