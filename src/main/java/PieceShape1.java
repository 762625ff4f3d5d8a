/**
 * The orange piece.
 */
public final class PieceShape1 extends PieceShape {
	/**
	 * A row of three at y 0, with one block above its right end.
	 */
	public PieceShape1() {
		blocks[0].set(1, -1);
		blocks[1].set(-1, 0);
		blocks[2].set(0, 0);
		blocks[3].set(1, 0);
		colorIndex = 2;
		kind = 1;
		useShapeA();
		updateLayout();
	}
}
