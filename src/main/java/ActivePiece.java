/*
 * Holds one piece's shape, quarter-turn and origin cell in a well, and changes them only where
 * Piece.fitsAt reports the cells free, so a failed move or turn leaves the piece unchanged.
 * GameThread drives these methods, and drawOverlay stops drawing once locked is set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A piece in the well (or the held one): its shape, rotation and place. Row 10 is the top visible
 * row of the well; rows above it are hidden.
 */
public final class ActivePiece {
	public Piece piece;

	/** 0..3, clockwise */
	public int rotation;

	/** column and row of the piece origin */
	int x, y;

	/** set once the piece is written into the well; it is then drawn by the well */
	boolean locked;

	private Board board;

	/** Places the piece at the spawn point. */
	public ActivePiece(Piece piece, Board board) {
		this.piece = piece;
		this.board = board;
		x = 4;
		y = 10;
		rotation = 0;
	}

	boolean fits() {
		return piece.fitsAt(board, rotation, x, y);
	}

	/** Moves by (dx, dy) when the piece fits there. */
	boolean move(int dx, int dy) {
		if (!piece.fitsAt(board, rotation, x + dx, y + dy)) {
			return false;
		}
		x += dx;
		y += dy;
		return true;
	}

	/**
	 * Turns a quarter (1 clockwise, 3 counter-clockwise), trying the five kick tests of the shape in
	 * order. The square shape does not turn.
	 */
	boolean rotate(int turn) {
		if (piece.kind == 5) {
			return false;
		}
		// The & 3 wraps the turn into 0..3: from 3 a clockwise turn (1) gives 4 & 3 = 0, and from
		// 0 a counter-clockwise turn (3) gives 3.
		int to = (rotation + turn) & 3;
		for (int t = 0; t < 5; t++) {
			// Each test shifts the origin by the difference of the two rotations' offsets for that
			// test, e.g. offsets 0 and -1 move x one column right; the first test that fits wins.
			int nx = x + piece.getOffsetX(t, rotation) - piece.getOffsetX(t, to);
			int ny = y + piece.getOffsetY(t, rotation) - piece.getOffsetY(t, to);
			if (piece.fitsAt(board, to, nx, ny)) {
				x = nx;
				y = ny;
				rotation = to;
				return true;
			}
		}
		return false;
	}

	/** The lowest row the piece fits at straight below its place. */
	int landingRow() {
		int row = y;
		// Steps one row at a time until the next row would not fit, so a piece that cannot fall
		// returns its own y.
		while (piece.fitsAt(board, rotation, x, row + 1)) {
			row++;
		}
		return row;
	}

	/** Draws the landing outline (GHOST on) and the piece; (wellX, wellY) is column 0, row 10. */
	public void drawOverlay(Graphics g, int wellX, int wellY, int blockSize) {
		if (locked) {
			return;
		}
		if (!TetrisScreen.ghostOff) {
			// Rows are drawn relative to row 10, so hidden rows above it get negative offsets and
			// land above wellY.
			piece.drawPieceSkin(g, wellX + x * blockSize, wellY + (landingRow() - 10) * blockSize, rotation);
		}
		piece.drawPieceRotated(g, piece.colorIndex, wellX + x * blockSize, wellY + (y - 10) * blockSize, rotation);
	}
}
