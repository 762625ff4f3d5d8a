/**
 * The magenta piece.
 */
public final class PieceShape6 extends PieceShape {
	/**
	 * A row of three at y 0, with one block above its middle.
	 */
	public PieceShape6() {
		blocks[0].set(0, -1);
		blocks[1].set(-1, 0);
		blocks[2].set(0, 0);
		blocks[3].set(1, 0);
		colorIndex = 7;
		kind = 6;
		useShapeA();
		updateLayout();
	}
}
