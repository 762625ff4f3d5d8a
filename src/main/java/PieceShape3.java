/**
 * The red piece.
 */
public final class PieceShape3 extends PieceShape {
	/**
	 * Two pairs one column apart: the top pair sits one step left.
	 */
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
}
