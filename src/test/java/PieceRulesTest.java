/*
 * Exercises the game's piece rules directly on board and piece objects, with no emulator running.
 * It covers where a shape fits or collides, how rotation moves a piece off the wall, and whether
 * each shape's panel offsets centre it at every angle. It also covers the rate kept for a long
 * game and how a menu range clamps a value that was set earlier. The block size is set once before
 * all tests because the centring check works in pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The piece, kick and menu-value rules of the falling-blocks game, without the emulator. */
public class PieceRulesTest {

    @BeforeClass
    public static void blocks() {
        GameBoardRenderer.blockSize = 8;
    }

    static Piece[] shapes() {
        return new Piece[] {new PieceShape0(), new PieceShape1(), new PieceShape2(), new PieceShape3(),
            new PieceShape4(), new PieceShape5(), new PieceShape6()};
    }

    @Test
    public void fitsInsideTheWallsAndAboveTheFloor() {
        Board board = new Board();
        Piece p = new PieceShape0(); // (-1,-1) (-1,0) (0,0) (1,0)
        // The shape's blocks span x from -1 to 1, so x 0 puts one at column -1 and x 9 puts one at
        // column 10. Only columns 0 to 9 hold blocks, which makes x 1 to 8 valid.
        assertFalse(p.fitsAt(board, 0, 0, 20));
        assertTrue(p.fitsAt(board, 0, 1, 20));
        assertTrue(p.fitsAt(board, 0, 8, 20));
        assertFalse(p.fitsAt(board, 0, 9, 20));
        // The blocks span y from -1 to 0, so y 29 is the lowest that fits and y 30 lands below the
        // floor.
        assertTrue(p.fitsAt(board, 0, 4, 29));
        assertFalse(p.fitsAt(board, 0, 4, 30));
        assertTrue(p.fitsAt(board, 0, 4, 0)); // one block above row 0
        // Filling column 4 of row 20, where the shape's (0,0) block lands, makes that same
        // position both unfit and colliding.
        board.getRow(20).set(4, (byte) 1, (byte) 0);
        assertFalse(p.fitsAt(board, 0, 4, 20));
        assertTrue(p.collides(board, 0, 4, 20));
    }

    @Test
    public void rotationKicksOffTheWallAndTheSquareStays() {
        Board board = new Board();
        ActivePiece bar = new ActivePiece(new PieceShape4(), board);
        bar.rotation = 1;
        bar.x = 0;
        bar.y = 20;
        // At x 0 the next angle cannot stay in place, so success has to come from moving the bar
        // right into a position that fits.
        assertTrue(bar.rotate(1));
        assertEquals(2, bar.rotation);
        assertTrue(bar.x > 0);
        assertTrue(bar.fits());
        ActivePiece square = new ActivePiece(new PieceShape5(), board);
        // A new piece starts at x 4, y 10. The square refuses to rotate and keeps both its angle
        // and its position.
        assertFalse(square.rotate(1));
        assertEquals(0, square.rotation);
        assertEquals(4, square.x);
        assertEquals(10, square.y);
    }

    @Test
    public void panelOffsetsCentreEveryShape() {
        int bs = GameBoardRenderer.blockSize;
        for (Piece p : shapes()) {
            for (int angle = 0; angle < 4; angle++) {
                int minX = 99, maxX = -99, minY = 99, maxY = -99;
                for (int i = 0; i < 4; i++) {
                    // where drawPieceRotated puts block i at this angle
                    int dx = new int[] {p.pixelX[i], -p.pixelY[i], -p.pixelX[i], p.pixelY[i]}[angle];
                    // Angle 1 maps (x, y) to (-y, x), angle 2 to (-x, -y) and angle 3 to (y, -x),
                    // which are quarter turns of the pixel offsets.
                    int dy = new int[] {p.pixelY[i], p.pixelX[i], -p.pixelY[i], -p.pixelX[i]}[angle];
                    minX = Math.min(minX, dx);
                    maxX = Math.max(maxX, dx);
                    minY = Math.min(minY, dy);
                    maxY = Math.max(maxY, dy);
                }
                // Each block reaches bs past its offset, so (min + max + bs) / 2 is the centre of
                // the box. For offsets -8 to 8 with bs 8 the centre is 4, so the panel offset must
                // be -3 to -5 to land within a pixel of 0.
                int centreX = p.getWidthFor(angle) + (minX + maxX + bs) / 2;
                int centreY = p.getHeightFor(angle) + (minY + maxY + bs) / 2;
                assertTrue(p.kind + "/" + angle, Math.abs(centreX) <= 1 && Math.abs(centreY) <= 1);
            }
        }
    }

    @Test
    public void longGameResultKeepsItsRate() {
        TetrisScreen.mode = 0;
        GameResult result = new GameResult(400000, 60, 1, 0); // 400000 * 60 * 100 passes the int range
        // The rate must come out as the expected positive value even though the raw product
        // overflows an int.
        assertEquals(1341, result.rate);
        assertEquals(400000 / (1192 + 670), result.pace);
        // Mode 0 is set before the result is built, so the new rate is the one checked against
        // bestRateMode0.
        assertEquals(1341, TetrisScreen.bestRateMode0);
    }

    @Test
    public void rangeKeepsTheValueSetBefore() {
        MenuItem level = new MenuItem(1, "LEVEL");
        level.value = 7;
        // Setting a range keeps a value already inside it (7 stays 7 in 1 to 15) and clamps one
        // above it (20 becomes 15).
        level.setRange(1, 15);
        assertEquals(7, level.value);
        level.value = 20;
        level.setRange(1, 15);
        assertEquals(15, level.value);
    }
}
