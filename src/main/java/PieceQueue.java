/*
 * Supplies upcoming pieces from a seven-piece bag. Each refill puts in one of every shape, and
 * each draw removes a randomly indexed one, so the seven draws after a refill hold every shape
 * once. fill must run before draw or nextPiece, because it builds the shapes and loads four
 * previews. nextPiece hands out the oldest preview and appends a fresh draw, keeping four in the
 * queue.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PieceQueue {
    private class PieceBag {
        private Vector pieces = new Vector(7);
        public Piece[] types = new Piece[7];

        PieceBag() {
        }

        public void init() {
            types[0] = new PieceShape0();
            types[1] = new PieceShape1();
            types[2] = new PieceShape2();
            types[3] = new PieceShape3();
            types[4] = new PieceShape4();
            types[5] = new PieceShape5();
            types[6] = new PieceShape6();
        }

        // Take one of the pieces
        public Piece take(int next) {
            int len = pieces.size();

            // An empty bag is refilled with the same seven shape objects from types, so the same
            // instances are handed out again each round.
            if (len == 0) {
                // Refill the bag
                refill();
                len = pieces.size();
            }

            if (next < 0)
                next = -next;

            // The random int is folded into the remaining range. With 7 pieces left, -12 becomes
            // 12 and then index 5.
            next %= len;

            Piece ret = (Piece)pieces.elementAt(next);
            pieces.removeElementAt(next);
            return ret;
        }

        private void refill() {
            for (int i = 0; i < types.length; i++) {
                pieces.addElement(types[i]);
            }
        }
    }


    public Random random;
    public PieceBag bag;
    public Vector preview;
    public boolean hidden;

    // Does the display need to be reset?
    public boolean needsInit;

    public PieceQueue() {
        random = new Random();
        bag = new PieceBag();
        preview = new Vector(4);
        hidden = false;
        needsInit = true;
    }

    // Fill in the upcoming pieces
    public void fill() {
        bag.init();

        for (int i = 0; i < 4; ++i) {
            preview.addElement(bag.take(random.nextInt()));
        }
        needsInit = false;
    }

    public void draw(Graphics g, int startx, int starty, int sz) {
        // Nothing is drawn while hidden or before fill has run.
        if (hidden || needsInit)
            return;
        
        for (int i = 0; i < 4; ++i) {
            // Draw the preview piece
            Piece box = (Piece)preview.elementAt(i);

            // Draw the outline first
            // Each piece is centred using its size at angle 0.
            int centx = startx + box.getWidthFor(0);
            int centy = starty + box.getHeightFor(0);
            box.drawOutline(g, centx, centy, 0);

            // Draw the piece in the right color
            box.drawPieceRotated(g, box.colorIndex, centx, centy, 0);
            // Preview slots are stacked sz pixels apart, with the next piece to play at the top.
            starty += sz;
        }
    }

    public ActivePiece nextPiece(Board board) {
        Piece box = (Piece)preview.elementAt(0);
        preview.removeElementAt(0);
        preview.addElement(bag.take(random.nextInt()));
        return new ActivePiece(box, board);
    }
}
