/*
 * Steers the player from the keys and advances it by calling step() as often as its speed allows,
 * calling maze.eatDot with its tile after each step. draw then picks the sprite frame.
 * updateTarget runs every tick and updateRoute at tile centres, and both share direction,
 * wantedDirection and the step fields with GhostAI.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player: steered by the held and pressed keys, eats the dots of the tiles it enters. state
 * 0 alive, 1 caught, 2 dying.
 */
public class PlayerAI extends GhostAI {
	// ticks the play stays frozen (ghost eaten, caught, dying)
	int freezeTicks;
	private boolean facingRight;
	private int movingTicks;

	public PlayerAI(Maze maze) {
		super((byte) 5, maze);
	} // constructor()

	public void reset() {
		initPosition();
		resetState();
		state = 0;
		freezeTicks = 0;
	} // reset()

	public void initPosition() {
		posX = 128;
		posY = 204;
		// Tiles are 8 units square: 128 >> 3 is column 16 and 204 >> 3 is row 25.
		tileX = startTileX = posX >> 3;
		tileY = startTileY = posY >> 3;
		direction = wantedDirection = 0;
		stepX = lastStepX = -1;
		stepY = lastStepY = 0;
		facingRight = false;
	} // initPosition()

	public void resetState() {
		state = 0;
		moveTimer = 0;
		frame = 0;
		movingTicks = 0;
		speedStep = 25;
		frightened = false;
		eaten = false;
	} // resetState()

	public void updateTarget() {
		// the canvas sends a digit's own bit for 2, 4, 6 and 8
		int keys = SystemData.heldKeys | SystemData.pressedKeys;
		if ((keys & (1 | 1024)) != 0)
			wantedDirection = 1;
		else if ((keys & (2 | 65536)) != 0)
			wantedDirection = 3;
		else if ((keys & (4 | 4096)) != 0)
			wantedDirection = 0;
		else if ((keys & (8 | 16384)) != 0)
			wantedDirection = 2;

		// turning back needs no tile centre
		if ((stepX != 0 || stepY != 0) && wantedDirection == (direction ^ 2)) {
			direction = wantedDirection;
			stepX = Maze.directionDeltas[direction][0];
			stepY = Maze.directionDeltas[direction][1];
		}

		int oldX = posX, oldY = posY;
		moveTimer += speedStep;
		// A speedStep of 25 against a threshold of 10 gives two steps and keeps 5, then three
		// steps on the next tick: 2.5 steps a tick on average. Eating after each step means no
		// tile passed in one tick is skipped.
		while (moveTimer >= 10) {
			moveTimer -= 10;
			step();
			maze.eatDot(tileX, tileY);
		}

		if (posX != oldX || posY != oldY) {
			movingTicks++;
			// The frame advances every second moving tick, cycling 0, 1, 2; a vertical move keeps
			// the last facing.
			frame = (movingTicks / 2) % 3;
			if (stepX > 0)
				facingRight = true;
			else if (stepX < 0)
				facingRight = false;
		}
	} // updateTarget()

	/**
	 * At a tile centre: the wanted turn when that way is open, else on; stops facing a wall.
	 */
	public void updateRoute() {
		int[] d = Maze.directionDeltas[wantedDirection];
		if (wantedDirection != direction && maze.isOpen(tileX + d[0], tileY + d[1]))
			direction = wantedDirection;
		d = Maze.directionDeltas[direction];
		if (maze.isOpen(tileX + d[0], tileY + d[1])) {
			stepX = d[0];
			stepY = d[1];
		} else {
			stepX = 0;
			stepY = 0;
		}
	} // updateRoute()

	public void draw(Graphics g) {
		Image[] sprites = maze.screen.settings.sprites;
		int size = 9 + 2 * SystemData.spriteInset;
		int cell = frame;
		Image image;
		if (state == 2) {
			// eight 9 pixel frames over the 16 dying ticks
			image = sprites[37];
			size = 9;
			// With freezeTicks at 10 the cell is 3, so the strip is shifted 27 pixels left inside
			// the clip.
			cell = (16 - freezeTicks) / 2;
		} else if (SystemData.gameVariant == 0) {
			image = sprites[facingRight ? 34 : 33];
		} else {
			image = sprites[facingRight ? 28 : 27];
		}
		int[] pt = maze.toScreen(posX, posY);
		drawX = pt[0] - size / 2;
		drawY = pt[1] - size / 2;
		maze.clipToField(g);
		g.clipRect(drawX, drawY, size, size);
		g.drawImage(image, drawX - cell * size, drawY, Graphics.TOP | Graphics.LEFT);
	} // draw()
} // class PlayerAI()
