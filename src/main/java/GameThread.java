/**
 * One game: the well, the falling piece, the NEXT queue, HOLD, the score and the clock, run on its
 * own thread. Key handlers come from the UI thread and the repeat timer; everything they share with
 * the loop is guarded by this object's monitor, which is never held while repainting or sleeping.
 */
public class GameThread extends Thread {

	/** auto-repeat flags, read by TetrisScreen's repeat timer */
	public static boolean leftHeld, rightHeld;

	/** the well */
	public Board board;

	/**
	 * Score, level, lines and the play clock; its level and elapsed fields pace gravity and
	 * repaints.
	 */
	public ScoreKeeper stats;

	/** the NEXT queue */
	public PieceQueue nextPiece;

	/** the held piece, drawn in the HOLD panel (null until the first hold) */
	public ActivePiece heldPiece;

	/** the piece in play, drawn in the well */
	public ActivePiece overlay;

	/** 0 playing, 1 clearing rows, 2 over */
	public int state;

	/** false: TetrisScreen swallows every key */
	public boolean inputEnabled;

	/** how long a piece that cannot fall waits before it locks, in ms */
	private static final int LOCK_DELAY = 500;

	/** the grey of full rows in the frames before they vanish */
	private static final int[] FLASH = { 255, 160, 80 };

	/** how often a soft drop moves the piece down, in ms */
	private static final int SOFT_DROP_INTERVAL = 50;

	/** what one step of the loop asks for next */
	private static final int IDLE = 0, LOCK = 1, OVER = 2, STOP = 3;

	/**
	 * Once set it is never cleared, and every phase of the loop checks it after waiting or
	 * repainting.
	 */
	private boolean stopped;
	private boolean paused;

	/** the piece is in play: not yet locked, and the game not yet topped out */
	private boolean pieceInPlay;

	/** the piece must lock now (hard drop) */
	private boolean lockNow;

	/** a new piece did not fit at the spawn point */
	private boolean toppedOut;

	/** a hold was used since the last lock */
	private boolean holdUsed;

	/**
	 * While set, gravity uses SOFT_DROP_INTERVAL and each row fallen scores 1.
	 */
	private boolean softDrop;

	/** something changed since the last repaint */
	private boolean dirty;

	/** when the piece falls next, and when it locks (0: not resting) */
	private long nextFall, lockAt;

	public GameThread() {
		board = new Board();
		stats = new ScoreKeeper();
		nextPiece = new PieceQueue();
		inputEnabled = false;
		state = 0;
	}

	public boolean isOver() {
		return state == 2;
	}

	public void run() {
		synchronized (this) {
			nextPiece.fill();
			// The level is set under the monitor, but onLevelUp below runs outside it so keys and
			// shutdown are not held up.
			stats.advanceLevel(this);
		}
		// A shutdown during setup ends the thread before anything is spawned.
		if (isStopped()) {
			return;
		}
		// the background of the starting level
		stats.onLevelUp(this);
		synchronized (this) {
			stats.start();
			leftHeld = rightHeld = false;
			spawn();
			inputEnabled = true;
		}

		// -1 never matches a real clock, so the first pass always repaints.
		long shownClock = -1;
		while (true) {
			int step = tick();
			if (step == STOP) {
				return;
			}
			if (step == OVER) {
				break;
			}
			// A failed lock either ended the game, so the next tick answers OVER, or was stopped,
			// so the thread returns.
			if (step == LOCK && !lock()) {
				if (isStopped()) {
					return;
				}
				continue;
			}
			boolean repaint;
			synchronized (this) {
				// While paused the clock does not move, so only a change by a key repaints.
				repaint = dirty || (!paused && stats.elapsed != shownClock);
				dirty = false;
				shownClock = stats.elapsed;
			}
			if (repaint) {
				repaint();
			}
		}
		gameOver();
	}

	/** One step of the loop: clock, gravity and lock delay; waits until the next thing is due. */
	private synchronized int tick() {
		if (stopped) {
			return STOP;
		}
		if (paused) {
			waitFor(100);
			return stopped ? STOP : IDLE;
		}
		// Checked before lockNow, so a top-out or time-up ends the game even with a hard drop
		// waiting.
		if (toppedOut || stats.isTimeUp()) {
			return OVER;
		}
		if (lockNow) {
			return LOCK;
		}

		long now = System.currentTimeMillis();
		if (now >= nextFall) {
			// The next fall is scheduled before the move, so a piece that cannot fall retries one
			// interval later.
			nextFall = now + (softDrop ? SOFT_DROP_INTERVAL : fallInterval());
			if (overlay.move(0, 1)) {
				if (softDrop) {
					stats.addScore(1);
				}
				lockAt = 0;
				dirty = true;
			} else if (lockAt == 0) {
				lockAt = now + LOCK_DELAY;
			}
		}
		if (lockAt != 0 && now >= lockAt) {
			// The piece may have been slid off its ledge since lockAt was set, so it is tested
			// again before locking.
			if (overlay.piece.fitsAt(board, overlay.rotation, overlay.x, overlay.y + 1)) {
				// moved off its resting place meanwhile
				lockAt = 0;
			} else {
				return LOCK;
			}
		}

		long due = nextFall;
		if (lockAt != 0 && lockAt < due) {
			due = lockAt;
		}
		// wake at least every 100 ms for the clock; key handlers wake it at once
		waitFor(Math.min(100, Math.max(1, due - now)));
		return IDLE;
	}

	/** The gravity interval of the current level, in ms. */
	private int fallInterval() {
		// Level 1 falls every 1000 ms, level 5 every 740, and from level 16 on the floor of 50 ms
		// holds.
		return Math.max(50, 1000 - 65 * (stats.level - 1));
	}

	/**
	 * Writes the piece into the well, clears full rows with a short flash and brings in the next
	 * piece. Returns false when the game ended or was stopped.
	 */
	private boolean lock() {
		// The monitor is taken in short spans and released for the flash sleeps and onLevelUp;
		// with pieceInPlay false, keys do nothing meanwhile.
		int rows;
		synchronized (this) {
			if (stopped) {
				return false;
			}
			pieceInPlay = false;
			lockNow = false;
			lockAt = 0;
			overlay.locked = true;
			// A true answer tops the game out; the next tick then answers OVER.
			if (overlay.piece.placeInBoard(board, overlay.x, overlay.y, overlay.rotation)) {
				// locked wholly above the visible well
				toppedOut = true;
				return false;
			}
			rows = board.countFullRows();
			if (rows > 0) {
				// State 1 lasts from here until the rows are gone and onLevelUp has run.
				state = 1;
			}
		}

		if (rows > 0) {
			for (int frame = 0; frame < FLASH.length; frame++) {
				synchronized (this) {
					if (stopped) {
						return false;
					}
					board.flashColor = FLASH[frame];
				}
				// Repainted outside the monitor so paint code can read the game without waiting on
				// this thread.
				repaint();
				try {
					Thread.sleep(60);
				} catch (InterruptedException e) {
				}
			}
			synchronized (this) {
				if (stopped) {
					return false;
				}
				// Rows are cleared before counting lines so that the level advance sees the new
				// total.
				board.clearFullRows();
				board.flashColor = 0;
				stats.clearLines(rows);
				stats.advanceLevels(this);
			}
			if (isStopped()) {
				return false;
			}
			stats.onLevelUp(this);
			synchronized (this) {
				state = 0;
			}
		}

		synchronized (this) {
			if (stopped) {
				return false;
			}
			holdUsed = false;
			spawn();
			// The spawn may not fit; false then leads to OVER on the next tick.
			return !toppedOut;
		}
	}

	/** Brings the next piece from the queue to the spawn point. Called under the monitor. */
	private void spawn() {
		begin(nextPiece.nextPiece(board));
		// Called for every new piece, after it is in play.
		stats.markStarted();
	}

	/** Puts a piece in play at the spawn point; the game is over when it does not fit there. */
	private void begin(ActivePiece piece) {
		overlay = piece;
		lockAt = 0;
		// A new piece gets a full gravity interval before its first fall.
		nextFall = System.currentTimeMillis() + fallInterval();
		dirty = true;
		if (piece.fits()) {
			pieceInPlay = true;
		} else {
			pieceInPlay = false;
			toppedOut = true;
		}
		// Wakes the loop from its wait in tick so the new schedule is used at once.
		notify();
	}

	/** Ends the game: keeps the final well for a second, then shows the result. */
	private void gameOver() {
		GameResult result;
		synchronized (this) {
			if (stopped) {
				return;
			}
			inputEnabled = false;
			state = 2;
			pieceInPlay = false;
			leftHeld = rightHeld = false;
			// the play time is only counted up by pause()
			stats.pause();
		}
		// The result is built after the clock is paused, so it holds the final play time.
		result = stats.createStats();
		repaint();

		synchronized (this) {
			long end = System.currentTimeMillis() + 1000;
			// wait can return early on any notify, so the loop waits out the full second unless
			// stopped.
			while (!stopped && System.currentTimeMillis() < end) {
				waitFor(end - System.currentTimeMillis());
			}
			if (stopped) {
				return;
			}
		}
		// With bluelava.demoMode set, bluelava.reset gets "demoover" and no result; otherwise it
		// gets "records" and the result.
		if (bluelava.demoMode) {
			bluelava.reset("demoover", null);
		} else {
			bluelava.reset("records", result);
		}
	}

	/** Whether keys may act on the piece now. Called under the monitor. */
	private boolean canAct() {
		return pieceInPlay && !paused && !stopped;
	}

	/** After a successful move or turn: a resting piece waits the full lock delay again. */
	private void moved() {
		// Only a resting piece has its lock time pushed back; a falling piece keeps its gravity
		// schedule.
		if (lockAt != 0) {
			lockAt = System.currentTimeMillis() + LOCK_DELAY;
		}
		dirty = true;
		notify();
	}

	public synchronized void moveLeft() {
		if (canAct() && overlay.move(-1, 0)) {
			moved();
		}
	}

	public synchronized void moveRight() {
		if (canAct() && overlay.move(1, 0)) {
			moved();
		}
	}

	/** Turns clockwise. */
	public synchronized void rotateClockwise() {
		if (canAct() && overlay.rotate(1)) {
			moved();
		}
	}

	/** Turns counter-clockwise. */
	public synchronized void rotateCounterClockwise() {
		if (canAct() && overlay.rotate(3)) {
			moved();
		}
	}

	/** Hard drop: straight down, 2 points per row, locks at once. */
	public synchronized void hardDrop() {
		if (!canAct()) {
			return;
		}
		int row = overlay.landingRow();
		// Two points per row fallen: from y = 12 to a landing row of 20 scores 16.
		stats.addScore(2 * (row - overlay.y));
		overlay.y = row;
		// Clearing pieceInPlay makes canAct false, so no key moves the piece before tick locks it.
		pieceInPlay = false;
		lockNow = true;
		dirty = true;
		notify();
	}

	/** Soft drop on: the piece falls every 50 ms, 1 point per row. */
	public synchronized void onDownPressed() {
		if (!canAct()) {
			return;
		}
		softDrop = true;
		// Due at once, so the first soft-drop step comes on the next tick.
		nextFall = System.currentTimeMillis();
		notify();
	}

	public synchronized void onDownReleased() {
		// The fall already scheduled stays 50 ms away; the one after uses the level's interval.
		softDrop = false;
	}

	/**
	 * Hold, once per piece: the piece in play goes to HOLD and the held one, or else the next one,
	 * starts at the spawn point.
	 */
	public synchronized void hold() {
		if (!canAct() || holdUsed) {
			return;
		}
		ActivePiece held = heldPiece;
		// A new ActivePiece at the spawn point with rotation 0, so only the shape is kept.
		heldPiece = new ActivePiece(overlay.piece, board);
		holdUsed = true;
		// the held piece was made at the spawn point and never moved
		begin(held != null ? held : nextPiece.nextPiece(board));
	}

	/** Another screen covers the game: freeze it and its clock. */
	public synchronized void pause() {
		if (isOver() || paused) {
			return;
		}
		paused = true;
		// The clock stops, and soft drop and the repeat flags are dropped, since their key
		// releases may never arrive.
		stats.pause();
		softDrop = false;
		leftHeld = rightHeld = false;
	}

	/** Back from the covering screen. */
	public synchronized void unpause() {
		if (!paused) {
			return;
		}
		paused = false;
		stats.resume();
		// On resume gravity and a running lock delay restart in full rather than firing at once.
		nextFall = System.currentTimeMillis() + fallInterval();
		if (lockAt != 0) {
			lockAt = System.currentTimeMillis() + LOCK_DELAY;
		}
		dirty = true;
		notify();
	}

	/** Stops the game for good; never waits for the thread. */
	public synchronized void shutdown() {
		stopped = true;
		// Wakes a loop waiting in tick or gameOver so it sees stopped at once.
		notify();
	}

	private synchronized boolean isStopped() {
		return stopped;
	}

	private void repaint() {
		if (!isStopped()) {
			// Skipped once stopped, so a finished game does not repaint.
			bluelava.repaint2();
		}
	}

	/** Waits on the monitor (which is released meanwhile) for up to ms milliseconds. */
	private void waitFor(long ms) {
		try {
			// Every caller already holds the monitor: tick is synchronized, and gameOver calls it
			// inside a synchronized block.
			wait(ms);
		} catch (InterruptedException e) {
		}
	}
}
