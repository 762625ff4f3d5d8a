/**
 * The blue piece.
 */
public final class PieceShape0 extends PieceShape {
	/**
	 * Three blocks in a row at y 0, plus one above the left end.
	 */
	public PieceShape0() {
		blocks[0].set(-1, -1);
		blocks[1].set(-1, 0);
		blocks[2].set(0, 0);
		blocks[3].set(1, 0);
		colorIndex = 1;
		kind = 0;
		useShapeA();
		updateLayout();
	}
}
