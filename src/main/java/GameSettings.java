/*
 * Holds the state of one game in public fields that other code reads and changes: counters,
 * timers, the actors and two vectors of tasks and queued draws. The constructor sets only the
 * starting state and empty vectors; everything else keeps Java's zero defaults until set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * State of one game: the actors, counters, clock, tasks and the draw queue. A new one is made for
 * every new game.
 */
public class GameSettings {
	public Image[] sprites = null;

	public int lives;
	public short level;

	public Vector tasks;
	public Vector drawQueue;

	// score is kept in tens; a trailing 0 is drawn after it
	public int state, fruitState, timerCount, score, popupValue, popupX, popupY, mazeIndex, mazeColor,
			blinkMask, stage, dotsEaten, ghostsEaten, fruitsEaten, bonusCount, tick, fruitImage,
			scoreImage;
	public boolean extraLifeShown, paused, energizerActive, fruitVisible, levelEnded, firstFruitShown,
			secondFruitShown;
	public long lastTickTime, currentTime, timeLeft, timeLimit;

	/**
	 * Tunnel routes per maze: left entry column, right entry column, tunnel row.
	 */
	public byte[][][] tunnels = {{{2, 31, 8}, {2, 31, 15}}};

	public FruitAI bonus;
	public PlayerAI player;
	public GhostAI[] ghosts;

	public GameSettings(int game) {
		// startNewGame moves state on to 2 (READY) and a task to 3 (play)
		state = 1;
		// the first lives draw includes the life in play
		extraLifeShown = true;
		tasks = new Vector();
		drawQueue = new Vector();
	} // constructor()

	public void loseLife() {
		// Counts down with no lower bound.
		lives--;
	} // loseLife()

	public void setLevel(short level) {
		this.level = level;
	} // setLevel()
} // class GameSettings()
