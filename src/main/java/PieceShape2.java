/**
 * The green piece.
 */
public final class PieceShape2 extends PieceShape {
	/**
	 * Two pairs one column apart: the top pair sits one step right.
	 */
	public PieceShape2() {
		blocks[0].set(0, -1);
		blocks[1].set(1, -1);
		blocks[2].set(-1, 0);
		blocks[3].set(0, 0);
		colorIndex = 3;
		kind = 2;
		useShapeA();
		updateLayout();
	}
}
