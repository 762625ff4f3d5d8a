/*
 * Moves the bonus fruit and draws it in the maze. checkSpawn decides when the fruit appears and
 * writes its image, state and score image into the shared settings. In variant 0 it queues a Task;
 * in variant 1 it places the fruit at a random tunnel side and picks a random exit. updateTarget
 * advances through the keyFrames tile targets and steps the fruit, and updateRoute asks
 * maze.findPath for the next step toward the current target. draw records drawX and drawY, which
 * erase later reuses.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class FruitAI extends GhostAI {
	/**
	 * Index of the current keyFrames target, 0 to 3; set back to 0 after the exit is reached or on
	 * a variant 1 spawn.
	 */
	private byte m_keyframe = 0;
	private int bounceTimer;
	/**
	 * Tile targets visited in order. Row 3 is the exit and is rewritten on each gameVariant 1 spawn.
	 */
	private final byte[][] keyFrames =
	  { { 11, 18,}, { 20, 12,}, { 11, 18,}, {  0,  0,},};

	/**
	 * Rows are indexed by 1 - gameVariant, so gameVariant must be 0 or 1. Columns are image, fruit state
	 * and score image.
	 */
	public final int[][] fruitID =
	  { { 5, 6, 10,},
        { 5, 6, 11,}, };

	public FruitAI(byte zoneid, Maze maze) {
		super(zoneid, maze);
	} // constructor()

	/**
	 * In variant 0 the start is pixel 128,148, giving tile 16,18 by shifting right by 3.
	 */
	public void initPosition() {
		state = 0;
		if (SystemData.gameVariant == 0) {
			posX = 128;
			posY = 148;
			tileX = posX >> 3;
			tileY = posY >> 3;
		} else {
			posX = maze.screen.settings.tunnels[0][0][0];
			posY = maze.screen.settings.tunnels[0][0][2];
			tileX = startTileX = posX - 30 << 3;
			tileY = startTileY = posX - 32 << 3;
		} // if()
		wantedDirection = 2;
		direction = 2;

		bounceTimer = 0;
		stepX = lastStepX = Maze.directionDeltas[direction][0];
		stepY = lastStepY = Maze.directionDeltas[direction][1];
	} // initPosition()

	public void resetState() {
		state = 0;
		stateTimer = 0;
		moveTimer = 0;
		speedStep = 0;
		turnCount = 0;
		pathIndex = 0;
		waitTimer = 0;
		state = 0;

		frightened = false;
		eaten = false;
	} // resetState()

	public void updateTarget() {
		// On reaching the current target tile, move on to the next one. After row 3, the exit,
		// wrap to 0, clear fruitState and queue event 16.
		if (tileX == keyFrames[m_keyframe][0] && tileY == keyFrames[m_keyframe][1]) {
			if (m_keyframe < 3) {
				m_keyframe++;
			} else {
				m_keyframe = 0;
				maze.screen.settings.fruitState = 0;
				maze.screen.queueEvent(16, false, null);
			} // if()
		} // if()

		// Move only on the frames selected by the speed mask
		if ((0x22222222 & maze.screen.settings.tick) == 0) return;

		// For example, tick 2 or 3 passes the mask and tick 4 or 5 returns before this line.
		// Variant 0 never steps here.
		if (SystemData.gameVariant != 0) step();
	}

	public void updateRoute() {
		int[] route = new int[3];
		byte targetX = keyFrames[m_keyframe][0], targetY = keyFrames[m_keyframe][1];
		// findPath returns the x step, the y step and the new direction, in that order.
		route = maze.findPath(tileX, tileY, direction, targetX, targetY);
		stepX = route[0];
		stepY = route[1];
		direction = (byte) route[2];
	} // updateRoute()

	public void checkSpawn() {
		if (maze.screen.settings.player.state != 0) return;
		if (maze.screen.settings.fruitState != 0) return;
		boolean spawn = false;
		// Fruit appears at 70 or 170 eaten dots, each only while its shown flag is unset, and
		// never while fruit is out or the player is in a nonzero state.
		if (maze.screen.settings.dotsEaten == 70) {
			if (!maze.screen.settings.firstFruitShown) {
				maze.screen.settings.firstFruitShown = true;
				spawn = true;
			} // if()
		} else if (maze.screen.settings.dotsEaten == 170 && !maze.screen.settings.secondFruitShown) {
			maze.screen.settings.secondFruitShown = true;
			spawn = true;
		} // if()
		if (!spawn) return;

		if (SystemData.gameVariant == 0) {
			// set a new task : fruit task
			maze.screen.addTask(new Task(1, 10000));
		} else {
			m_keyframe = 0;

			int fruitLevel = maze.screen.settings.level;
			Random ran = new Random();
			int r;
			if (fruitLevel < 7)
				r = fruitLevel;
			else
				r = Math.abs(ran.nextInt()) % 7;
			// Each draw is 0 or 1. Side 0 enters at tile 2 heading in direction 2; side 1 enters
			// at tile 31 heading in direction 0.
			int tunnel = Math.abs(ran.nextInt()) & 1;
			int side = Math.abs(ran.nextInt()) & 1;
			if (side == 0) {
				tileX = 2;
				posX = 16;
				wantedDirection = 2;
				direction = 2;
			} else {
				tileX = 31;
				posX = 252;
				wantedDirection = 0;
				direction = 0;
			} // if()
			tileY = maze.screen.settings.tunnels[maze.screen.settings.mazeIndex][tunnel][2];

			stepX = lastStepX = Maze.directionDeltas[direction][0];
			stepY = lastStepY = Maze.directionDeltas[direction][1];

			// Tile row to pixel centre: row 8 gives 68.
			posY = (tileY << 3) + 4;

			// Independent draws pick the exit: keyFrames row 3 gets column 0 or 32 and that
			// tunnel's row.
			tunnel = Math.abs(ran.nextInt()) & 1;
			side = Math.abs(ran.nextInt()) & 1;
			if (side == 0) {
				this.keyFrames[3][0] = 0;
			} else {
				this.keyFrames[3][0] = 32;
			} // if()
			this.keyFrames[3][1] = maze.screen.settings.tunnels[maze.screen.settings.mazeIndex][tunnel][2];
		} // if()
		// Variant 0 reads row 1, with score image 11; variant 1 reads row 0, with score image 10.
		maze.screen.settings.fruitImage = fruitID[1-SystemData.gameVariant][0];
		maze.screen.settings.fruitState = fruitID[1-SystemData.gameVariant][1];
		maze.screen.settings.scoreImage = fruitID[1-SystemData.gameVariant][2];
	} // checkSpawn()

	public void updateBounce() {
		// With frameTime 70 the timer goes 150, 80, 10, -60, so bounceFrame flips every third
		// call.
		bounceTimer -= SystemData.frameTime;
		if (bounceTimer <= 0) {
			bounceTimer = 150;
			bounceFrame ^= 1;
		}
	}

	public void draw(Graphics g) {
		int[] pt = maze.toScreen(posX, posY);

		// A sprite 7 high gives padding 2. The image moves up 1, and in variant 1 it moves down 2
		// while bounceFrame is 1.
		int padding = 9 - maze.screen.settings.sprites[maze.screen.settings.fruitImage].getHeight();
		pt[1] -= padding >> 1;

		if (SystemData.gameVariant != 0) {
			pt[1] += padding * bounceFrame;
		}
		drawX = pt[0] - 4;
		drawY = pt[1] - 4;

		// Clip the fruit to the 140 pixel wide maze area
		int nClipWidthShift = 0;
		int nPaintPosX = drawX;
		// The maze area starts at x 18 when narrow and 40 when wide. When narrow, drawX 10 paints
		// from 18 with clip width 1, and drawX 152 keeps width 6.
		if (drawX < ((SystemData.wideScreen ? 220 : 176) - 140)>>1) {
			int bound = ((SystemData.wideScreen ? 220 : 176) - 140) >> 1;
			nClipWidthShift  = ( bound - drawX);
			nPaintPosX = ((SystemData.wideScreen ? 220 : 176) - 140)>>1;

		} else if (drawX > (((SystemData.wideScreen ? 220 : 176) - 140)>>1) + 140 - 9) {
			int bound = (((SystemData.wideScreen ? 220 : 176) - 140)>>1) + 140;
			nClipWidthShift  = 9 - (bound - drawX);
		}
		g.setClip(nPaintPosX, drawY, 9 - nClipWidthShift, 9);
		g.drawImage(maze.screen.settings.sprites[maze.screen.settings.fruitImage], drawX, pt[1],
					Graphics.VCENTER | Graphics.LEFT);
	} // draw()

	public void erase(Graphics g) {
		// Uses the position from the last draw, so draw must run first.
		maze.restoreBackground(g, drawX, drawY, 9, 9);
	} // erase()

	public void drawScore(Graphics g) {
		int[] pt = maze.toScreen(posX, posY);
		maze.drawSprite(g, maze.screen.settings.scoreImage, pt[0], pt[1]);
	}

	public void onEaten(Graphics g) {
		// The invalidated area is sized by the score sprite, which replaces the fruit, and event 0
		// is then queued.
		int w = maze.screen.settings.sprites[maze.screen.settings.scoreImage].getWidth();
		int h = maze.screen.settings.sprites[maze.screen.settings.scoreImage].getHeight();
		maze.invalidate(posX, posY, w, h);
		maze.screen.queueEvent(0, false, null);
	} // onEaten()
} // class FruitAI()
