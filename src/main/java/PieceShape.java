/**
 * What the seven shapes share: the four methods Piece leaves abstract, from the blocks each shape
 * sets in its constructor.
 */
public abstract class PieceShape extends Piece {

	/** The offset that centres the shape turned by angle on a panel centre, across. */
	public int getWidthFor(int angle) {
		return centreOffset(angle, false);
	}

	/** The offset that centres the shape turned by angle on a panel centre, down. */
	public int getHeightFor(int angle) {
		return centreOffset(angle, true);
	}

	/** Whether the shape turned by angle fits with its origin at (x, y): inside the walls, above the floor, on free cells. */
	public boolean fitsAt(Board b, int angle, int x, int y) {
		for (int i = 0; i < 4; i++) {
			int col = x + cellX(i, angle);
			int row = y + cellY(i, angle);
			// Against the board size, only the walls at columns 0 and 9 and the floor below row 29
			// are checked; a negative row goes to b.isFilled as it is.
			if (col < 0 || col > 9 || row >= 30 || b.isFilled(col, row)) {
				return false;
			}
		}
		return true;
	}

	public boolean collides(Board board, int angle, int x, int y) {
		return !fitsAt(board, angle, x, y);
	}

	private int centreOffset(int angle, boolean vertical) {
		// Starting min at 2 and max at -2 lets any offset in that span replace them. For the
		// four-in-a-row shape unturned, x runs -1..2, so across gives -((-1 + 2 + 1) * blockSize)
		// / 2, one block to the left.
		int min = 2, max = -2;
		for (int i = 0; i < 4; i++) {
			int v = vertical ? cellY(i, angle) : cellX(i, angle);
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		return -((min + max + 1) * GameBoardRenderer.blockSize) / 2;
	}

	/** Column of block i turned by angle, as Piece.placeInBoard maps it. */
	private int cellX(int i, int angle) {
		switch (angle) {
			// Angle 1 maps (x, y) to (-y, x), so block (1, 0) lands one row down, in the origin
			// column.
			case 1: return -blocks[i].y;
			case 2: return -blocks[i].x;
			case 3: return blocks[i].y;
		}
		return blocks[i].x;
	}

	private int cellY(int i, int angle) {
		switch (angle) {
			case 1: return blocks[i].x;
			case 2: return -blocks[i].y;
			case 3: return -blocks[i].x;
		}
		return blocks[i].y;
	}
}
