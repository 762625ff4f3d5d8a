/**
 * The red piece.
 */
public final class PieceShape3 extends Piece {
	public PieceShape3() {
		blocks[0].set(-1, -1);
		blocks[1].set(0, -1);
		blocks[2].set(0, 0);
		blocks[3].set(1, 0);
		colorIndex = 4;
		kind = 3;
		useShapeA();
		updateLayout();
	}

	public int getWidthFor(int angle) {
		return ActivePiece.centreOffset(this, angle, false);
	}

	public int getHeightFor(int angle) {
		return ActivePiece.centreOffset(this, angle, true);
	}

	public boolean fitsAt(Board board, int angle, int x, int y) {
		return ActivePiece.fitsAt(this, board, angle, x, y);
	}

	public boolean collides(Board board, int angle, int x, int y) {
		return !fitsAt(board, angle, x, y);
	}
}
