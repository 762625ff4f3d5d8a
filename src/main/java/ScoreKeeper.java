import javax.microedition.lcdui.Graphics;

/**
 * Level, line goal, score and clock for one game. Mode 1 counts down from 180 seconds, mode 2
 * counts up, and mode 0 shows the level instead of a clock.
 */
public final class ScoreKeeper {
    public int level;
    public int linesRemaining;
    public int score;
    public int lineCount;
    public long lastElapsed;
    public long startTime;
    public long elapsed;
    public long playTime;
    public boolean paused;
    public int multiplier;
    public int pendingBonus;
    public boolean backToBack; // Tracks the "back to back" tetris bonus
    public boolean levelUpPending;
    public boolean timerStarted;

    public ScoreKeeper() {
        // GameThread.run() calls advanceLevel once before the first piece, which raises level to
        // the chosen difficulty and sets the first goal (40 in mode 2).
        level = TetrisScreen.difficulty - 1;
        linesRemaining = 0;
        score = 0;
        lineCount = 0;
        backToBack = false;
        levelUpPending = false;
        timerStarted = false;
        paused = false;
    }


	public boolean isTimeUp() {
        if (this.paused == true)
            return false;

        // Handle time based game mode
        switch (TetrisScreen.mode) {
        case 1: {
			// pause() adds the time played since startTime to playTime, and resume() resets
			// startTime, so the sum is total play time. Example: 100 s played gives 180 - 100 = 80
			// s left.
			elapsed = 180 - ((System.currentTimeMillis() - startTime + playTime) / 1000);

            if (elapsed != lastElapsed) {
                lastElapsed = elapsed;
            }
            
            if (elapsed <= 0) {
                return true;
            }

            break;
        }
        case 2: {
            elapsed = (System.currentTimeMillis() - startTime + playTime) / 1000;
            
            if (elapsed != lastElapsed) {
                lastElapsed = elapsed;
            }
            
            // Mode 2 ends on reaching the line goal, not on time.
            if (linesRemaining <= 0) {
                return true;
            }
            
            break;
        }
        }
        return false;
	}

    public void start() {
        startTime = System.currentTimeMillis();
        playTime = 0;
    }

    public void pause() {
        // Without this guard a second pause would add the same stretch of play twice.
        if (paused == true)
            return;

        long currentTime = System.currentTimeMillis();
        playTime += (currentTime - startTime); 
        paused = true;
    }

    public void resume() {
        startTime = System.currentTimeMillis();
        paused = false;
    }

    public void drawStats(Graphics g, int sidex, int topy, int statY) {
        // Level, or the timer in the timed modes
        if (TetrisScreen.mode == 0) {
            drawNumber(g, sidex, topy, level, false);
        }
        else {
            drawNumber(g, sidex, topy, (int)elapsed, false);   
        }
    
        // Lines remaining, never below zero
        int lines = linesRemaining;
        if (lines <= 0) {
            lines = 0;
        }
        drawNumber(g, sidex, statY, lines, false);

        // pendingBonus only ever goes down, so a negative value means lines were counted since the
        // last markStarted. It is drawn with its sign.
        if (pendingBonus < 0) {
            drawNumber(g, sidex, statY + 14, pendingBonus, true);
        }
    }

    public void drawScore(Graphics g, int sideX, int endy) {
        drawNumber(g, sideX, endy, score, false);
    }

    public void markStarted() {
        if (this.timerStarted == true)
            return;

        timerStarted = true;
    }

    public void drawNumber(Graphics g, int sidex, int topy, int numToDraw, boolean sign) {
        String scoreStr = "";
        int diff = 100000;
        boolean didPrint = false;

        // Zero is drawn separately because the digit loop prints nothing until it reaches a
        // non-zero digit.
        if (numToDraw == 0) {
            Renderer.titleFont.drawText(g, "0", sidex, topy, Graphics.HCENTER);
            return;
        }

        if (sign){
            if (numToDraw >= 0)
                scoreStr = "+";
            else
                scoreStr = "-";
        }

        if (numToDraw < 0) {
            numToDraw = -numToDraw;
        }

        // Draw out the score
        int rem = numToDraw % 1000000;

        for (int i = 0; i < 6; i++) {
            // Count number of items of size diff
            int numItems = 0;
        
            if ((numItems = rem / diff) > 0 || didPrint) {
                scoreStr += (char)('0' + numItems);
                didPrint = true;
            }
            rem -= numItems * diff;
            diff /= 10;
        }
        Renderer.titleFont.drawText(g, scoreStr, sidex, topy, Graphics.HCENTER);        
    }

    public void clearLines(int lines) {
        lineCount += lines;

        int cue = 2;

        // The first clear after markStarted restarts the pendingBonus tally.
        if (timerStarted == true) {
            pendingBonus = 0;
            timerStarted = false;
        }

        // Each clear counts 1, 3, 5 or 8 toward the goal, or 12 for a tetris right after a tetris.
        // The same value is scaled by the multiplier into score.
        switch(lines) {
        case 0:
        return;
        case 1:
            // Single
            linesRemaining -= 1;
            pendingBonus -= 1;
            addBonus(1);
            backToBack = false;
            break;
        case 2:
            // Double
            linesRemaining -= 3;
            pendingBonus -= 3;
            addBonus(3);
            backToBack = false;
            break;
        case 3:
            // Triple
            linesRemaining -= 5;
            pendingBonus -= 5;
            addBonus(5);
            backToBack = false;
            break;
        case 4:
            // Tetris! Can get back to back bonus
            if (backToBack) {
                linesRemaining -= 12;
                pendingBonus -= 12;
                cue = 4;
                addBonus(12);
            }
            else {
                linesRemaining -= 8;
                pendingBonus -= 8;
                addBonus(8);
                backToBack = true;
                cue = 3;
            }
            break;
        }

        // Reaching the goal overrides the clear's own cue.
        if (linesRemaining <= 0) {
            cue = 5;
        }

        // Play the tone of this clear
        Config.playCue(cue, 0);
    }

    public void addScore(int points) {
        score += points;

        if (score < 0) {
            score = 0; // Make sure scores never go negative
        }
    }

    public void addBonus(int numLines) {
        // Example: multiplier 107 with a tetris worth 8 adds 856 points.
        int bonusScore = numLines * multiplier;
        score += bonusScore;
    }

    public void advanceLevels(GameThread gameThread) {
        // One large clear can overshoot the goal far enough that several levels are gained here in
        // one call.
        while (linesRemaining <= 0) {
            // In 40 lines mode the goal is not refilled
            if (TetrisScreen.mode == 2) {
                return;
            }
            
            advanceLevel(gameThread);
        }
    }

    public void advanceLevel(GameThread gameThread) {
        // Calculate the multiplier for the new level
        multiplier = (100 + (level * 100 / 14));

        level++;

        // Lines needed before the next level
        if (TetrisScreen.mode == 2) {
            // This goal is fixed regardless of starting level
            linesRemaining = 40;
        }
        else {
            // Using += keeps any overshoot. At -3 lines, moving to level 4 gives -3 + 20 = 17.
            linesRemaining += level * 5;
        }

        // Show the level update (if more than one)
        if (level > 1) {
            levelUpPending = true;
        }
    }

    public void onLevelUp(GameThread gameThread) {
        if (levelUpPending) {
            levelUpPending = false;
            GameBoardRenderer.relayoutAll(level);
        }
    }

	public GameResult createStats() {
		if (TetrisScreen.mode == 2) {
			// In mode 2 the line count reports the lines still left.
			lineCount = linesRemaining;
		}
		return new GameResult(score, level, lineCount, playTime);
	}
}
