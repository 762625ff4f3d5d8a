/*
 * Holds the grid, the dot state and the mode timers, and runs play. init builds the player, four
 * ghosts and the fruit into GameSettings, while fillDots and buildMaze prepare the board. tick
 * then moves every actor, checks fruit and ghost contact, alternates scatter and chase, ends
 * fright and detects a cleared board. Ghost routes come from a breadth-first search outward from
 * the target. Drawing maps logical pixels onto a 140x155 field centred on the screen, and actors
 * are erased by repainting the field under them. The drawing methods leave the clip reset to the
 * whole screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The playfield of GameScreen: the maze, its dots, the rules of one tick of play and the drawing of
 * the field and its actors. Logical pixels, 8 to a tile; the grid has 33 columns (the 28 of the
 * layout from column 2, and the tunnel ends) and 31 rows. On screen a tile is 5 pixels.
 */
public class Maze {
	// 0 left, 1 up, 2 right, 3 down; the reverse of d is d ^ 2
	public static int[][] directionDeltas = { { -1, 0 }, { 0, -1 }, { 1, 0 }, { 0, 1 } };

	public GameScreen screen;
	public boolean actorsVisible;
	public int dotTotal;

	/**
	 * '#' wall, '.' dot, 'o' energizer, ' ' open, '-' house door, 'H' inside the house. Rows 8 and
	 * 15 are the tunnels.
	 */
	static final String[] LAYOUT = {
		"############################", // 0
		"#o.........######.........o#", // 1
		"#.##.#####.######.#####.##.#", // 2
		"#.##....................##.#", // 3
		"#.#####.############.#####.#", // 4
		"#.......############.......#", // 5
		"###.###.##........##.###.###", // 6
		"###.###.##.######.##.###.###", // 7
		" .......##........##....... ", // 8
		"#######.####.##.####.#######", // 9
		"#######.####.##.####.#######", // 10
		"#######.            .#######", // 11
		"#######.# ###--### #.#######", // 12
		"#######.# #HHHHHH# #.#######", // 13
		"#######.# #HHHHHH# #.#######", // 14
		"       .  #HHHHHH#  .       ", // 15
		"#######.# ######## #.#######", // 16
		"#######.# ######## #.#######", // 17
		"#######.#.        .#.#######", // 18
		"#######.#.########.#.#######", // 19
		"#######.#..........#.#######", // 20
		"#######.###.####.###.#######", // 21
		"#.......###.####.###.......#", // 22
		"#.##.##.....####.....##.##.#", // 23
		"#.##.##.###.####.###.##.##.#", // 24
		"#....##.###......###.##....#", // 25
		"#.##.##.############.##.##.#", // 26
		"#.##.##....######....##.##.#", // 27
		"#.##.#####.######.#####.##.#", // 28
		"#o........................o#", // 29
		"############################", // 30
	};

	/**
	 * Columns 0, 1 and 30 to 32 lie outside the layout and are open only on the tunnel rows.
	 */
	private static final int COLUMNS = 33, ROWS = 31;
	// wall colours: 0 and 1 by game, 2 the level-clear flash
	private static final int[] WALL_COLOURS = { 0x2121DE, 0xE05080, 0xFFFFFF };
	// route ties go up, left, down, right
	private static final int[] TIE_ORDER = { 1, 0, 3, 2 };

	/**
	 * Indexed row * COLUMNS + grid column: 0 for nothing, 1 for a dot, 2 for an energizer.
	 */
	private byte[] dots = new byte[COLUMNS * ROWS];
	private Image wallImage, flashImage;
	private boolean frozen, ghostsHidden;
	/**
	 * -1 means no ghost; otherwise it is the ghost eaten during the current freeze, which is
	 * hidden until endFreeze turns it into eyes.
	 */
	private int scoredGhost = -1;
	boolean chaseMode;
	private int modeTimer, frightTimer, fruitScoreTicks;

	public Maze(GameScreen screen, int size) {
		this.screen = screen;
	} // constructor()

	// ---------------------------------------------------------------- grid

	private static char cell(int c, int r) {
		// Rows off the grid count as wall. Columns wrap, and the double modulo handles negatives
		// because Java's % keeps the sign: c = -1 gives (-1 + 33) % 33 = 32.
		if (r < 0 || r >= ROWS)
			return '#';
		c = (c % COLUMNS + COLUMNS) % COLUMNS;
		if (c >= 2 && c <= 29)
			return LAYOUT[r].charAt(c - 2);
		return (r == 8 || r == 15) ? ' ' : '#';
	} // cell()

	// open to actors; columns 0 and 32 are neighbours
	public boolean isOpen(int c, int r) {
		char ch = cell(c, r);
		// The door '-' and house 'H' are closed here, so only houseStep moves ghosts through them.
		return ch == ' ' || ch == '.' || ch == 'o';
	} // isOpen()

	/**
	 * The step toward (tx, ty) as {stepX, stepY, direction}: along the shortest way when the target
	 * is an open tile, else to the open neighbour nearest to it. The reverse of dir only from a
	 * dead end.
	 */
	public int[] findPath(int tileX, int tileY, int dir, int tx, int ty) {
		int[] dist = null;
		// The search starts from the target, so dist gives every reachable tile's distance to it.
		// A target on a wall or off the grid leaves dist null, and the choice below falls back to
		// squared straight-line distance.
		if (tx >= 0 && tx < COLUMNS && ty >= 0 && ty < ROWS && isOpen(tx, ty)) {
			dist = new int[COLUMNS * ROWS];
			for (int i = 0; i < dist.length; i++)
				dist[i] = -1;
			int[] queue = new int[COLUMNS * ROWS];
			int head = 0, tail = 0;
			dist[ty * COLUMNS + tx] = 0;
			queue[tail++] = ty * COLUMNS + tx;
			while (head < tail) {
				int at = queue[head++];
				int c = at % COLUMNS, r = at / COLUMNS;
				for (int d = 0; d < 4; d++) {
					int nc = c + directionDeltas[d][0], nr = r + directionDeltas[d][1];
					if (!isOpen(nc, nr))
						continue;
					// The neighbour's column is wrapped so the tunnel links columns 0 and 32. nr
					// is already in range because isOpen rejects rows off the grid.
					int next = nr * COLUMNS + (nc + COLUMNS) % COLUMNS;
					if (dist[next] < 0) {
						dist[next] = dist[at] + 1;
						queue[tail++] = next;
					}
				}
			}
		}

		int best = -1;
		int bestValue = Integer.MAX_VALUE;
		// The first pass leaves out the way back; the second tries only the way back and runs only
		// if the first found nothing. Only a strictly smaller value replaces best, so ties go to
		// the earlier entry of TIE_ORDER.
		for (int pass = 0; pass < 2 && best < 0; pass++) {
			for (int k = 0; k < 4; k++) {
				int d = TIE_ORDER[k];
				// the first pass leaves out the way back
				if ((d == (dir ^ 2)) != (pass == 1))
					continue;
				int nc = tileX + directionDeltas[d][0], nr = tileY + directionDeltas[d][1];
				if (!isOpen(nc, nr))
					continue;
				int value;
				if (dist != null) {
					// A neighbour with dist -1 cannot reach the target and is never chosen.
					value = dist[nr * COLUMNS + (nc + COLUMNS) % COLUMNS];
					if (value < 0)
						continue;
				} else {
					value = (nc - tx) * (nc - tx) + (nr - ty) * (nr - ty);
				}
				if (value < bestValue) {
					bestValue = value;
					best = d;
				}
			}
		}
		// With no open neighbour the step is zero: the actor stays on its centre and routes again
		// on its next step.
		if (best < 0)
			return new int[] { 0, 0, dir };
		return new int[] { directionDeltas[best][0], directionDeltas[best][1], best };
	} // findPath()

	// ---------------------------------------------------------------- setup

	public void init(int n) {
		GameSettings s = screen.settings;
		// The actors must exist before resetPositions and resetActors, which reach them through
		// GameSettings.
		s.player = new PlayerAI(this);
		s.ghosts = new GhostAI[4];
		for (int i = 0; i < 4; i++)
			s.ghosts[i] = new GhostAI((byte) i, this);
		s.bonus = new FruitAI((byte) 4, this);
		resetPositions();
		resetActors();
	} // init()

	public void resetActors() {
		GameSettings s = screen.settings;
		s.player.resetState();
		for (int i = 0; i < 4; i++)
			s.ghosts[i].resetState();
		s.bonus.resetState();
		// freezeTicks is cleared after every actor has run resetState.
		s.player.freezeTicks = 0;
		ghostsHidden = false;
		scoredGhost = -1;
		actorsVisible = true;
	} // resetActors()

	public void resetPositions() {
		GameSettings s = screen.settings;
		s.player.initPosition();
		for (int i = 0; i < 4; i++)
			s.ghosts[i].initPosition();
		s.bonus.initPosition();
	} // resetPositions()

	/**
	 * This sends every ghost back to waiting, with its release timer, and restarts the mode cycle
	 * in scatter; positions are left as they are.
	 */
	public void resetGhosts() {
		GhostAI[] ghosts = screen.settings.ghosts;
		for (int i = 0; i < 4; i++) {
			ghosts[i].released = 0;
			ghosts[i].state = 0;
			ghosts[i].waitTimer = GhostAI.RELEASE[i];
		}
		modeTimer = 0;
		chaseMode = false;
	} // resetGhosts()

	// dots stay as they are: a lost life does not refill the maze
	public void resetBoard(boolean clearFruit) {
		endFright();
		fruitScoreTicks = 0;
		scoredGhost = -1;
		if (clearFruit)
			screen.settings.fruitState = 0;
	} // resetBoard()

	// the demo has one maze
	public void selectMaze(int level) {
		screen.settings.mazeIndex = 0;
		screen.settings.mazeColor = SystemData.gameVariant;
	} // selectMaze()

	/**
	 * Draws the walls in colour into the 140x155 field image; colour 2 makes the flash image.
	 */
	public void buildMaze(int index, int colour) {
		// The field is 28 columns by 5 = 140 and 31 rows by 5 = 155. The door is a white bar 2
		// pixels high across the middle of its tile. A wall tile is filled only where nearOpen
		// finds a non-wall cell around it, so thick wall blocks are drawn as outlines.
		Image image = Image.createImage(140, 155);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 140, 155);
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < 28; c++) {
				char ch = LAYOUT[r].charAt(c);
				if (ch == '-') {
					g.setColor(0xFFFFFF);
					g.fillRect(5 * c, 5 * r + 2, 5, 2);
				} else if (ch == '#' && nearOpen(c + 2, r)) {
					g.setColor(WALL_COLOURS[colour]);
					g.fillRect(5 * c, 5 * r, 5, 5);
				}
			}
		}
		if (colour == 2)
			flashImage = image;
		else
			wallImage = image;
	} // buildMaze()

	// a wall is drawn where it borders something that is not wall
	private static boolean nearOpen(int c, int r) {
		// This checks the cell and its eight neighbours in grid columns, so the tunnel columns and
		// off-grid rows count as cell reports them.
		for (int dr = -1; dr <= 1; dr++)
			for (int dc = -1; dc <= 1; dc++)
				if (cell(c + dc, r + dr) != '#')
					return true;
		return false;
	} // nearOpen()

	/**
	 * Dots and energizers both count toward dotTotal; tick ends the level when dotsEaten reaches
	 * it. Layout column c is stored at grid column c + 2.
	 */
	public void fillDots() {
		dotTotal = 0;
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < 28; c++) {
				char ch = LAYOUT[r].charAt(c);
				dots[r * COLUMNS + c + 2] = (byte) (ch == '.' ? 1 : (ch == 'o' ? 2 : 0));
				if (ch == '.' || ch == 'o')
					dotTotal++;
			}
		}
	} // fillDots()

	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	} // setFrozen()

	public void playDeath() {
		SystemData.soundEngine.playSound(5);
		if (SystemData.vibrationEnabled) {
			try {
				// Any exception from vibrating is swallowed, so playDeath still returns normally.
				Display.getDisplay(SystemData.combineDemo).vibrate(300);
			} catch (Exception e) {
			}
		}
	} // playDeath()

	public int ghostSpeed() {
		// Ghost speed in tenths of a pixel per tick: 18 when flagBits is 2, 20 when it is 1, 24
		// otherwise.
		return SystemData.flagBits == 2 ? 18 : (SystemData.flagBits == 1 ? 20 : 24);
	} // ghostSpeed()

	// ---------------------------------------------------------------- rules

	/**
	 * One tick of play: freezes first, then the player, ghosts, fruit, collisions and timers.
	 */
	public void tick() {
		// While frozen, even s.tick stands still.
		if (frozen)
			return;
		GameSettings s = screen.settings;
		PlayerAI player = s.player;
		s.tick++;
		// Every 4 ticks blinkMask rotates left by one bit; bit 0 decides whether energizers are
		// drawn.
		if ((s.tick & 3) == 0)
			s.blinkMask = (s.blinkMask << 1) | (s.blinkMask >>> 31);

		// During a freeze nothing else moves. When the count reaches zero, endFreeze decides what
		// follows from player.state.
		if (player.freezeTicks > 0) {
			if (--player.freezeTicks == 0)
				endFreeze();
			return;
		}

		// the eaten fruit's score shows for 28 ticks, then it is cleared
		if (fruitScoreTicks > 0) {
			fruitScoreTicks--;
			// fruitScoreTicks starts at 29, so event 25 is queued on 28 ticks and event 22 on the
			// tick it reaches zero.
			screen.queueEvent(fruitScoreTicks > 0 ? 25 : 22, false, null);
		}

		player.updateTarget();
		for (int i = 0; i < 4; i++)
			s.ghosts[i].updateTarget();

		FruitAI bonus = s.bonus;
		bonus.checkSpawn();
		if (s.fruitState != 0) {
			bonus.updateTarget();
			bonus.updateBounce();
			// near uses a box of under 6 logical pixels on each axis around the player.
			if (s.fruitState != 0 && near(player, bonus.posX, bonus.posY)) {
				s.score += 10;
				s.fruitsEaten++;
				s.fruitState = 0;
				fruitScoreTicks = 29;
				SystemData.soundEngine.playSound(3);
			}
		}

		for (int i = 0; i < 4; i++) {
			GhostAI ghost = s.ghosts[i];
			// Only roaming ghosts can touch the player; ghosts in the house, at the door or as
			// eyes pass through. At most one contact is handled per tick.
			if (!roaming(ghost) || !near(player, ghost.posX, ghost.posY))
				continue;
			if (ghost.frightened) {
				s.ghostsEaten++;
				// The first ghost in a fright is worth 10 << 1 = 20, then 40, 80 and 160;
				// drawPopup adds a 0, so 200 to 1600 are shown.
				s.popupValue = 10 << s.ghostsEaten;
				s.score += s.popupValue;
				int[] pt = toScreen(ghost.posX, ghost.posY);
				s.popupX = pt[0];
				s.popupY = pt[1];
				player.freezeTicks = 14;
				actorsVisible = false;
				scoredGhost = i;
				SystemData.soundEngine.playSound(2);
			} else {
				// When caught, the player is frozen for 14 ticks. endFreeze then sets state 2 with
				// 16 more ticks, and after those it sets s.state to 4.
				player.state = 1;
				player.freezeTicks = 14;
				SystemData.soundEngine.stopSound();
			}
			break;
		}

		// scatter and chase take turns; roaming ghosts turn round at each change
		if (++modeTimer >= (chaseMode ? 286 : 100)) {
			modeTimer = 0;
			chaseMode = !chaseMode;
			for (int i = 0; i < 4; i++)
				if (roaming(s.ghosts[i]))
					reverse(s.ghosts[i]);
		}
		// frightTimer counts down only while an energizer is active.
		if (s.energizerActive && --frightTimer <= 0)
			endFright();

		if (s.dotsEaten >= dotTotal) {
			s.state = 12;
			ghostsHidden = true;
			s.fruitState = 0;
			SystemData.soundEngine.stopSound();
		}
	} // tick()

	private void endFreeze() {
		GameSettings s = screen.settings;
		PlayerAI player = s.player;
		if (player.state == 1) {
			// caught: the ghosts go and the player dies
			player.state = 2;
			ghostsHidden = true;
			s.fruitState = 0;
			player.freezeTicks = 16;
		} else if (player.state == 2) {
			s.state = 4;
		} else {
			actorsVisible = true;
			if (scoredGhost >= 0) {
				s.ghosts[scoredGhost].eaten = true;
				s.ghosts[scoredGhost].frightened = false;
				scoredGhost = -1;
			}
		}
	} // endFreeze()

	/**
	 * Takes a GhostAI, so the player (PlayerAI) and other actors can be passed in.
	 */
	private static boolean near(GhostAI a, int x, int y) {
		return Math.abs(a.posX - x) < 6 && Math.abs(a.posY - y) < 6;
	} // near()

	private static boolean roaming(GhostAI ghost) {
		return ghost.released == 1 && ghost.state == 0 && !ghost.eaten;
	} // roaming()

	/**
	 * The step changes at once, even between tile centres, so the ghost goes back along its line.
	 */
	private static void reverse(GhostAI ghost) {
		ghost.direction ^= 2;
		ghost.stepX = directionDeltas[ghost.direction][0];
		ghost.stepY = directionDeltas[ghost.direction][1];
	} // reverse()

	// the player entered tile (c, r)
	void eatDot(int c, int r) {
		GameSettings s = screen.settings;
		// c is a grid column, with the layout offset of 2 already added. An energizer sets
		// ghostsEaten back to 0 so the next ghost is worth 20 again, and only roaming ghosts
		// become frightened.
		int at = r * COLUMNS + c;
		if (dots[at] == 1) {
			dots[at] = 0;
			s.score += 1;
			s.dotsEaten++;
			SystemData.soundEngine.playSound(0);
		} else if (dots[at] == 2) {
			dots[at] = 0;
			s.score += 5;
			s.dotsEaten++;
			s.ghostsEaten = 0;
			s.energizerActive = true;
			// Fright lasts 114, 100 or 86 ticks, following the same flagBits cases as ghostSpeed.
			frightTimer = SystemData.flagBits == 2 ? 114 : (SystemData.flagBits == 1 ? 100 : 86);
			for (int i = 0; i < 4; i++) {
				if (roaming(s.ghosts[i])) {
					s.ghosts[i].frightened = true;
					reverse(s.ghosts[i]);
				}
			}
			SystemData.soundEngine.playSound(1);
		}
	} // eatDot()

	private void endFright() {
		GameSettings s = screen.settings;
		for (int i = 0; i < 4; i++)
			s.ghosts[i].frightened = false;
		s.energizerActive = false;
	} // endFright()

	// ---------------------------------------------------------------- drawing

	private static int width() {
		return SystemData.wideScreen ? 220 : 176;
	} // width()

	private static int height() {
		return SystemData.wideScreen ? 166 : 210;
	} // height()

	private static int left() {
		return (width() - 140) >> 1;
	} // left()

	private static int top() {
		// The field is centred vertically and then moved 4 pixels down.
		return ((height() - 155) >> 1) + 4;
	} // top()

	// logical pixels to a new screen point
	public int[] toScreen(int x, int y) {
		// Drops the 16 pixels of the two left tunnel columns and scales by 5/8. On the narrow
		// screen, (128, 92) gives 18 + (112 * 5 >> 3) = 88 and 31 + (460 >> 3) = 88.
		return new int[] { left() + ((x - 16) * 5 >> 3), top() + (y * 5 >> 3) };
	} // toScreen()

	void clipToField(Graphics g) {
		g.setClip(left(), top(), 140, 155);
	} // clipToField()

	private static void resetClip(Graphics g) {
		g.setClip(0, 0, width(), height());
	} // resetClip()

	public void paint(Graphics g) {
		paintField(g, wallImage);
	} // paint()

	// walls, then the dots; energizers only while bit 0 of blinkMask is set
	private void paintField(Graphics g, Image walls) {
		int l = left(), t = top();
		if (walls != null)
			g.drawImage(walls, l, t, Graphics.TOP | Graphics.LEFT);
		boolean energizers = (screen.settings.blinkMask & 1) != 0;
		g.setColor(0xFFB897);
		for (int r = 0; r < ROWS; r++) {
			for (int c = 2; c <= 29; c++) {
				byte dot = dots[r * COLUMNS + c];
				if (dot == 1)
					g.fillRect(l + 5 * (c - 2) + 2, t + 5 * r + 2, 2, 2);
				else if (dot == 2 && energizers)
					g.fillRect(l + 5 * (c - 2) + 1, t + 5 * r + 1, 3, 3);
			}
		}
	} // paintField()

	/**
	 * paint redraws the whole field, but the clip limits the change to the given box inside the
	 * field.
	 */
	public void restoreBackground(Graphics g, int x, int y, int w, int h) {
		clipToField(g);
		g.clipRect(x, y, w, h);
		paint(g);
		resetClip(g);
	} // restoreBackground()

	// paint always redraws the whole field, so there is nothing to record
	public void invalidate(int x, int y, int w, int h) {
	} // invalidate()

	public void drawGhosts(Graphics g) {
		if (!ghostsHidden) {
			GhostAI[] ghosts = screen.settings.ghosts;
			for (int i = 0; i < 4; i++)
				if (i != scoredGhost)
					ghosts[i].draw(g);
		}
		resetClip(g);
	} // drawGhosts()

	// hidden while a ghost's score shows
	public void drawPlayer(Graphics g) {
		if (actorsVisible)
			screen.settings.player.draw(g);
		resetClip(g);
	} // drawPlayer()

	public void drawActors(Graphics g) {
		if (screen.settings.fruitState != 0)
			screen.settings.bonus.draw(g);
		drawGhosts(g);
		drawPlayer(g);
	} // drawActors()

	public void drawFrozenActors(Graphics g) {
		drawActors(g);
		drawGhostScore(g);
	} // drawFrozenActors()

	// value's digits and a trailing 0, centred at (x, y)
	public void drawPopup(Graphics g, int value, int x, int y) {
		// sprites[46] is a strip of digits 5 pixels wide. Each digit is drawn by clipping to one
		// 5-pixel cell and shifting the strip left by digit * 5. Value 20 becomes "200", 15 pixels
		// wide, starting 7 pixels left of x.
		Image digits = screen.settings.sprites[46];
		String text = value + "0";
		int h = digits.getHeight();
		int dx = x - text.length() * 5 / 2;
		int dy = y - h / 2;
		for (int i = 0; i < text.length(); i++) {
			int digit = text.charAt(i) - '0';
			g.setClip(dx, dy, 5, h);
			g.drawImage(digits, dx - digit * 5, dy, Graphics.TOP | Graphics.LEFT);
			dx += 5;
		}
		resetClip(g);
	} // drawPopup()

	public void drawGhostScore(Graphics g) {
		GameSettings s = screen.settings;
		drawPopup(g, s.popupValue, s.popupX, s.popupY);
	} // drawGhostScore()

	public void drawFruitScore(Graphics g) {
		screen.settings.bonus.drawScore(g);
		resetClip(g);
	} // drawFruitScore()

	public void drawSprite(Graphics g, int index, int x, int y) {
		g.drawImage(screen.settings.sprites[index], x, y, Graphics.HCENTER | Graphics.VCENTER);
	} // drawSprite()

	// the flash phase of level clear
	public void drawFlashPhase(Graphics g) {
		// flashImage comes from buildMaze with colour 2 and must be built before this phase is
		// drawn.
		paintField(g, flashImage);
		drawPlayer(g);
	} // drawFlashPhase()

	// the normal phase of level clear
	public void drawNormalPhase(Graphics g) {
		paintField(g, wallImage);
		drawPlayer(g);
	} // drawNormalPhase()
} // class Maze()
