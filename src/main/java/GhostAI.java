/*
 * Moves a ghost through the maze one logical pixel at a time. Maze.tick calls updateTarget once
 * per tick; it counts down the house release wait, then turns the mode's speed into whole steps,
 * either scripted door moves (houseStep) or maze moves (step). At each tile centre, step calls
 * updateRoute: a frightened ghost takes a random turn, and otherwise Maze.findPath gives the step
 * toward the tile from target(). initPosition and resetState must both run before the first tick.
 * Maze sets frightened and eaten and reverses the ghost from outside.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * One of the four ghosts (zone 0..3), and the base of the player and the fruit. Positions are
 * logical pixels, 8 to a tile of the maze grid.
 */
public class GhostAI {
	protected Maze maze;
	protected byte zone;

	// state: 0 in place (waiting in the house while released is 0, roaming while released is 1), 1 leaving the
	// house, 2 eyes going back into it
	int state, posX, posY, tileX, tileY, startTileX, startTileY, stepX, stepY, lastStepX, lastStepY,
			stateTimer, moveTimer, speedStep, turnCount, pathIndex, waitTimer, bounceFrame, drawX, drawY,
			released, frame;
	byte direction, wantedDirection;
	boolean frightened, eaten;

	/**
	 * Start points in logical pixels. Each y ends in 4 within its tile, but x = 128 sits on a tile
	 * edge (128 & 7 is 0), so the first leftward step reaches the centre 124 of column 15 after
	 * four pixels.
	 */
	private static final int[][] START = { { 128, 92 }, { 128, 116 }, { 112, 116 }, { 144, 116 } };
	// ticks of play before each ghost leaves the house
	static final int[] RELEASE = { 0, 0, 43, 86 };
	/**
	 * Scatter targets in grid tiles, which include the two tunnel columns to the left of the
	 * layout.
	 */
	private static final int[][] CORNERS = { { 28, 1 }, { 3, 1 }, { 28, 29 }, { 3, 29 } };
	private static final int[] SPRITES = { 2, 40, 23, 8 };
	private static final Random random = new Random();

	public GhostAI(byte zoneid, Maze maze) {
		this.zone = zoneid;
		this.maze = maze;
	} // constructor()

	/**
	 * One logical pixel along the current step; at a tile centre the route is chosen again.
	 */
	public void step() {
		// posX wraps at 264, that is 33 columns of 8 pixels, so leaving column 0 to the left
		// arrives in column 32 through the tunnel.
		posX += stepX;
		posY += stepY;
		if (posX < 0)
			posX += 264;
		else if (posX >= 264)
			posX -= 264;
		tileX = posX >> 3;
		tileY = posY >> 3;
		// A route is chosen only where both offsets are 4, the tile centre. Between centres the
		// ghost keeps its step, so turns always begin on a centre.
		if ((posX & 7) == 4 && (posY & 7) == 4)
			updateRoute();
	} // step()

	public void initPosition() {
		posX = START[zone][0];
		posY = START[zone][1];
		tileX = startTileX = posX >> 3;
		tileY = startTileY = posY >> 3;
		// the ghost above the door heads left, those in the house face up
		direction = wantedDirection = (byte) (zone == 0 ? 0 : 1);
		stepX = lastStepX = Maze.directionDeltas[direction][0];
		stepY = lastStepY = Maze.directionDeltas[direction][1];
	} // initPosition()

	public void resetState() {
		state = 0;
		stateTimer = 0;
		moveTimer = 0;
		turnCount = 0;
		pathIndex = 0;
		frame = 0;
		released = 0;
		frightened = false;
		eaten = false;
		waitTimer = RELEASE[zone];
		speedStep = maze.ghostSpeed();
	} // resetState()

	/**
	 * Once per tick of play: the release timer, then movement at the speed of the ghost's mode.
	 */
	public void updateTarget() {
		// The two-frame sprite strip changes frame on every third tick of settings.tick.
		if (maze.screen.settings.tick % 3 == 0)
			frame ^= 1;

		// A waiting ghost starts to leave (state 1) once waitTimer is used up; released stays 0
		// until houseStep has brought it out of the door.
		if (released == 0 && state == 0) {
			if (waitTimer > 0) {
				waitTimer--;
				return;
			}
			state = 1;
		}

		// Speeds are tenths of a pixel per tick. With speedStep 18, moveTimer goes 18, giving one
		// step and 8 left over, then 26, giving two steps and 6 left over, which averages 1.8
		// pixels a tick. Eyes move at 40, and frightened ghosts or ghosts in the tunnel columns
		// move at 12.
		int speed = speedStep;
		if (eaten)
			speed = 40;
		else if (frightened || tileX < 2 || tileX > 29)
			speed = 12;

		moveTimer += speed;
		while (moveTimer >= 10) {
			moveTimer -= 10;
			if (state == 0)
				step();
			else
				houseStep();
		}
	} // updateTarget()

	// the scripted moves through the house door, along x = 128
	private void houseStep() {
		// The door moves go in a fixed order: first line up on x = 128, then rise to 92 when
		// leaving or sink to 116 as eyes. On arrival at the top, the ghost starts roaming and
		// heads left.
		if (posX != 128) {
			posX += posX < 128 ? 1 : -1;
		} else if (state == 1 && posY > 92) {
			posY--;
		} else if (state == 2 && posY < 116) {
			posY++;
		} else if (state == 2) {
			// back in the house: the eyes are a ghost again and leave at once
			eaten = false;
			state = 1;
		} else {
			state = 0;
			released = 1;
			direction = 0;
			stepX = -1;
			stepY = 0;
		}
		tileX = posX >> 3;
		tileY = posY >> 3;
	} // houseStep()

	public void updateRoute() {
		// Eyes reaching tile (15,11) hand over to houseStep (state 2), which slides them to x =
		// 128 and down into the house.
		if (eaten && tileX == 15 && tileY == 11) {
			state = 2;
			return;
		}
		int[] route;
		if (frightened) {
			route = randomTurn();
		} else {
			int[] target = target();
			// findPath turns back only from a dead end, so chasing ghosts never reverse on their
			// own.
			route = maze.findPath(tileX, tileY, direction, target[0], target[1]);
		}
		stepX = route[0];
		stepY = route[1];
		direction = (byte) route[2];
	} // updateRoute()

	/**
	 * Eyes head for the door tile. In scatter mode each ghost heads for its corner. In chase mode,
	 * zone 1 aims four tiles ahead of the player and zone 2 four tiles behind, and zone 3 retreats
	 * to its corner within 8 tiles (Manhattan distance) and chases otherwise. For example, with
	 * the player at (10,20) facing right, zone 1 targets (14,20) and zone 2 targets (6,20). Such
	 * targets may lie on a wall or off the grid.
	 */
	private int[] target() {
		if (eaten)
			return new int[] { 15, 11 };
		if (!maze.chaseMode)
			return CORNERS[zone];
		PlayerAI player = maze.screen.settings.player;
		int[] d = Maze.directionDeltas[player.direction];
		switch (zone) {
		case 1:
			return new int[] { player.tileX + 4 * d[0], player.tileY + 4 * d[1] };
		case 2:
			return new int[] { player.tileX - 4 * d[0], player.tileY - 4 * d[1] };
		case 3:
			if (Math.abs(player.tileX - tileX) + Math.abs(player.tileY - tileY) <= 8)
				return CORNERS[zone];
			break;
		}
		return new int[] { player.tileX, player.tileY };
	} // target()

	// any open way but back, picked at random; back only from a dead end
	private int[] randomTurn() {
		int[] open = new int[4];
		int count = 0;
		for (int d = 0; d < 4; d++) {
			if (d != (direction ^ 2)
					&& maze.isOpen(tileX + Maze.directionDeltas[d][0], tileY + Maze.directionDeltas[d][1]))
				open[count++] = d;
		}
		// When every way but back is closed, the ghost reverses.
		int d = count == 0 ? direction ^ 2 : open[Math.abs(random.nextInt()) % count];
		return new int[] { Maze.directionDeltas[d][0], Maze.directionDeltas[d][1], d };
	} // randomTurn()

	/**
	 * A strip of two 9 pixel frames: the ghost's colour, blue while frightened, eyes once eaten.
	 */
	public void draw(Graphics g) {
		// The sprite is drawn as a 9x9 box centred on the ghost's point. Clipping first to the
		// field and then to the box leaves one frame of the strip showing, and shifting the strip
		// left by frame * 9 picks that frame. Eyes always use frame 0.
		int[] pt = maze.toScreen(posX, posY);
		int sprite = eaten ? 3 : (frightened ? 4 : SPRITES[zone]);
		drawX = pt[0] - 4;
		drawY = pt[1] - 4;
		maze.clipToField(g);
		g.clipRect(drawX, drawY, 9, 9);
		g.drawImage(maze.screen.settings.sprites[sprite], drawX - (eaten ? 0 : frame) * 9, drawY,
				Graphics.TOP | Graphics.LEFT);
	} // draw()

	/**
	 * This repaints the field under the box from the last draw, so draw must have run first.
	 */
	public void erase(Graphics g) {
		maze.restoreBackground(g, drawX, drawY, 9, 9);
	} // erase()
} // class GhostAI()
