/**
 * The cyan piece.
 */
public final class PieceShape4 extends PieceShape {
	/**
	 * Four blocks in one row, columns -1 to 2; the only shape four wide.
	 */
	public PieceShape4() {
		blocks[0].set(-1, 0);
		blocks[1].set(0, 0);
		blocks[2].set(1, 0);
		blocks[3].set(2, 0);
		colorIndex = 5;
		kind = 4;
		useShapeB();
		updateLayout();
	}
}
