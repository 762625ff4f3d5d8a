/**
 * The yellow piece.
 */
public final class PieceShape5 extends PieceShape {
	/**
	 * A two by two square, with the origin as its bottom-left block.
	 */
	public PieceShape5() {
		blocks[0].set(0, -1);
		blocks[1].set(1, -1);
		blocks[2].set(0, 0);
		blocks[3].set(1, 0);
		colorIndex = 6;
		kind = 5;
		useShapeEmpty();
		updateLayout();
	}
}
