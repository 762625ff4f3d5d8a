import javax.microedition.lcdui.Graphics;

/**
 * A four-mino piece. Rotations 1-3 are derived from the rotation 0 offsets by quarter turns rather
 * than stored.
 */
public abstract class Piece {
    public int[] pixelX = new int[4]; // x offset of each mino in pixels
    public int[] pixelY = new int[4]; // y offset of each mino in pixels
    public byte colorIndex;
    public byte[] connections = new byte[4]; // a byte that contains connection flags for each rotation

    public int kind;
    public Cell[] blocks = new Cell[4]; // location of each mino relative to the piece origin

    // Wall kick offsets in x and y
    public byte[][] offsetX = new byte[4][5]; // values to shift with wall kicks
    public byte[][] offsetY = new byte[4][5]; // they are indexed by rotation, then test number

    /**
     * All four cells must exist before updateLayout and placeInBoard read them.
     */
    public Piece() {
        for (int i=0; i<4; i++)
            blocks[i] = new Cell();
    }
    
    /**
     * This is called on a piece to initalize the various
     * internal values 
     */
    public final void updateLayout() {
        // First update the x and y values from the default rotation
        for (int i=0; i<4; i++) {
            // Pixel offsets are cached, so updateLayout must run again after blockSize or the
            // block offsets change.
            pixelX[i] = blocks[i].x * GameBoardRenderer.blockSize;
            pixelY[i] = blocks[i].y * GameBoardRenderer.blockSize;
        }

        // block connections
        boolean[][] occupied = new boolean[7][7];
        for (int i=0; i<4; i++)
            occupied[blocks[i].x+3][blocks[i].y+3] = true;
        
        for (int i=0; i<4; i++) {
            int x = blocks[i].x + 3;
            int y = blocks[i].y + 3;

            byte con = 0; // the flag at the end of all of this
            // Each direction sets the same bit in both nibbles, which lets getConnection rotate
            // the pattern with a plain shift.
            if (occupied[x  ][y-1]) con = (byte) 0x88; // above
            if (occupied[x+1][y  ]) con |= 0x44; // right
            if (occupied[x  ][y+1]) con |= 0x22; // below
            if (occupied[x-1][y  ]) con |= 0x11; // left

            connections[i] = con;
        }
    }

    // Abstract methods for shapes
    public abstract int getWidthFor(int angle);
    public abstract int getHeightFor(int angle);
    public abstract boolean fitsAt(Board board, int angle, int x, int y);
    public abstract boolean collides(Board board, int angle, int x, int y);

    // Writes the piece into the board; returns true when no mino lands in a visible row
    public final boolean placeInBoard(Board board, int x, int y, int angle) {
        boolean overflow = true;

        // Each angle maps mino (bx, by) the same way as the draw methods: 1 to (x-by, y+bx), 2 to
        // (x-bx, y-by), 3 to (x+by, y-bx).
        switch (angle) {
            case 0:
                for (int i=0;i<4; i++) {
                    int cy = y + blocks[i].y;
                    byte flags = getConnection(i,angle);
                    // Minos above row 0 are dropped. Rows at 30 or beyond are not checked, so
                    // callers must place the piece only where it fits.
                    if (cy >= 0) {
                        board.getRow(cy).set(x + blocks[i].x, colorIndex, flags);
                        // Row 10 is the first visible row of Board.
                        if (cy >= 10)
                            overflow = false;
                    }   
                }
                break;
            case 1:
                for (int i=0;i<4; i++) {
                    int cy = y + blocks[i].x;
                    byte flags = getConnection(i,angle);
                    if (cy >= 0) {
                        board.getRow(cy).set(x - blocks[i].y, colorIndex, flags);
                        if (cy >= 10)
                            overflow = false;
                    }   
                }
                break;
            case 2:
                for (int i=0;i<4; i++) {
                    int cy = y - blocks[i].y;
                    byte flags = getConnection(i,angle);
                    if (cy >= 0) {
                        board.getRow(cy).set(x - blocks[i].x, colorIndex, flags);
                        if (cy >= 10)
                            overflow = false;
                    }   
                }
                break;
            case 3:
                for (int i=0;i<4; i++) {
                    int cy = y - blocks[i].x;
                    byte flags = getConnection(i,angle);
                    if (cy >= 0) {
                        board.getRow(cy).set(x + blocks[i].y, colorIndex, flags);
                        if (cy >= 10)
                            overflow = false;
                    }   
                }
                break;
        }
        return overflow;
    }

    
    // Mino position relative to the piece origin
    public static final class Cell {
        /**
         * Offsets are in blocks, not pixels.
         */
        public int x,y;
        public final void set(int nx, int ny) {
            x = nx;
            y = ny;
        }
    }
   
    /**
     * Draw a piece at x,y with the specified rotation
     * @param g graphics object to draw to
     * @param type The piece type, starting at 1
     * @param ox x location to start at
     * @param oy y location to start at
     * @param rotation rotation to draw
     */
    public final void drawPieceRotated(Graphics g, int type, int ox, int oy, int rotation) {
        // Types start at 1 to match board colors, where 0 means an empty cell.
        type--; // immediately change type to index
        // Rotation r draws each mino at a quarter-turn image of its offset; for example, (p, q) at
        // rotation 1 lands at (-q, p).
        switch (rotation) {
            case 0:
                for (int i=0; i<4; i++)
                    g.drawImage(GameBoardRenderer.blockImages[type][getConnection(i,rotation)],ox+pixelX[i],oy+pixelY[i],20);
                break;
            case 1:
                for (int i=0; i<4; i++)
                    g.drawImage(GameBoardRenderer.blockImages[type][getConnection(i,rotation)],ox-pixelY[i],oy+pixelX[i],20);
                break;
            case 2:
                for (int i=0; i<4; i++)
                    g.drawImage(GameBoardRenderer.blockImages[type][getConnection(i,rotation)],ox-pixelX[i],oy-pixelY[i],20);
                break;
            case 3:
                for (int i=0; i<4; i++)
                    g.drawImage(GameBoardRenderer.blockImages[type][getConnection(i,rotation)],ox+pixelY[i],oy-pixelX[i],20);
                break;
        }
    }

    /**
     * Draw the piece using the border images
     * @param g graphics object to draw to
     * @param ox x location to start at
     * @param oy y location to start at
     * @param rotation rotation to draw
     */
    public final void drawPieceSkin(Graphics g, int ox, int oy, int rotation) {
        // Border images are chosen by connection only, so every piece type gets the same frame.
        switch (rotation) {
            case 0:
                for (int i=0; i<4; i++)
                    g.drawImage(GameBoardRenderer.borderImages[getConnection(i,rotation)],ox+pixelX[i],oy+pixelY[i],20);
                break;
            case 1:
                for (int i=0; i<4; i++)
                    g.drawImage(GameBoardRenderer.borderImages[getConnection(i,rotation)],ox-pixelY[i],oy+pixelX[i],20);
                break;
            case 2:
                for (int i=0; i<4; i++)
                    g.drawImage(GameBoardRenderer.borderImages[getConnection(i,rotation)],ox-pixelX[i],oy-pixelY[i],20);
                break;
            case 3:
                for (int i=0; i<4; i++)
                    g.drawImage(GameBoardRenderer.borderImages[getConnection(i,rotation)],ox+pixelY[i],oy-pixelX[i],20);
                break;
        }
    }


    /**
     * Draw a black outline around each mino
     * @param g graphics object to draw to
     * @param ox x location to start at
     * @param oy y location to start at
     * @param rotation rotation to draw
     */
    public final void drawOutline(Graphics g, int ox, int oy, int rotation) {
        int b = GameBoardRenderer.blockSize;

        g.setColor(0,0,0);

        switch (rotation) {
            case 0:
                for (int i=0; i<4; i++)
                    g.drawRect(ox+pixelX[i]-1,oy+pixelY[i]-1,b,b);
                break;
            case 1:
                for (int i=0; i<4; i++)
                    g.drawRect(ox-pixelY[i]-1,oy+pixelX[i]-1,b,b);
                break;
            case 2:
                for (int i=0; i<4; i++)
                    g.drawRect(ox-pixelX[i]-1,oy-pixelY[i]-1,b,b);
                break;
            case 3:
                for (int i=0; i<4; i++)
                    g.drawRect(ox+pixelY[i]-1,oy-pixelX[i]-1,b,b);
                break;
        }
    }

    /**
     * Get the connections for the specified position
     * @param i position number
     * @param rot rotation
     * @return a byte flags value specifying connections to surrounding blocks
     */
    public final byte getConnection(int i, int rot) {
        // Result bits are 8 above, 4 right, 2 below, 1 left. A mino linked above and right holds
        // 0xCC: rotation 0 gives 0xC, and rotation 1 gives 0x66 & 0xf = 6 (right, below). With rot
        // at most 3, sign bits from a negative byte never reach the low four bits.
        return (byte) ((connections[i] >> rot) & 0xf);
    }
    
    
    // Values relating to wall kicks
    public final int getOffsetX(int test, int rot) {
        return offsetX[rot][test];
    }
    public final int getOffsetY(int test, int rot) {
        return offsetY[rot][test];
    }

    // Fills in the wall kick data
    public final void useShapeA() {
        offsetX[0][0] = 0;
        offsetY[0][0] = 0;
        offsetX[0][1] = 0;
        offsetY[0][1] = 0;
        offsetX[0][2] = 0;
        offsetY[0][2] = 0;
        offsetX[0][3] = 0;
        offsetY[0][3] = 0;
        offsetX[0][4] = 0;
        offsetY[0][4] = 0;
        offsetX[1][0] = 0;
        offsetY[1][0] = 0;
        offsetX[1][1] = 1;
        offsetY[1][1] = 0;
        offsetX[1][2] = 1;
        offsetY[1][2] = 1;
        offsetX[1][3] = 0;
        offsetY[1][3] = -2;
        offsetX[1][4] = 1;
        offsetY[1][4] = -2;
        offsetX[2][0] = 0;
        offsetY[2][0] = 0;
        offsetX[2][1] = 0;
        offsetY[2][1] = 0;
        offsetX[2][2] = 0;
        offsetY[2][2] = 0;
        offsetX[2][3] = 0;
        offsetY[2][3] = 0;
        offsetX[2][4] = 0;
        offsetY[2][4] = 0;
        offsetX[3][0] = 0;
        offsetY[3][0] = 0;
        offsetX[3][1] = -1;
        offsetY[3][1] = 0;
        offsetX[3][2] = -1;
        offsetY[3][2] = 1;
        offsetX[3][3] = 0;
        offsetY[3][3] = -2;
        offsetX[3][4] = -1;
        offsetY[3][4] = -2;
    }

    /**
     * Unlike useShapeA, test 0 is non-zero for rotations 1 to 3.
     */
    public final void useShapeB() {
        offsetX[0][0] = 0;
        offsetY[0][0] = 0;
        offsetX[0][1] = -1;
        offsetY[0][1] = 0;
        offsetX[0][2] = 2;
        offsetY[0][2] = 0;
        offsetX[0][3] = -1;
        offsetY[0][3] = 0;
        offsetX[0][4] = 2;
        offsetY[0][4] = 0;
        offsetX[1][0] = -1;
        offsetY[1][0] = 0;
        offsetX[1][1] = 0;
        offsetY[1][1] = 0;
        offsetX[1][2] = 0;
        offsetY[1][2] = 0;
        offsetX[1][3] = 0;
        offsetY[1][3] = -1;
        offsetX[1][4] = 0;
        offsetY[1][4] = 2;
        offsetX[2][0] = -1;
        offsetY[2][0] = -1;
        offsetX[2][1] = 1;
        offsetY[2][1] = -1;
        offsetX[2][2] = -2;
        offsetY[2][2] = -1;
        offsetX[2][3] = 1;
        offsetY[2][3] = 0;
        offsetX[2][4] = -2;
        offsetY[2][4] = 0;
        offsetX[3][0] = 0;
        offsetY[3][0] = -1;
        offsetX[3][1] = 0;
        offsetY[3][1] = -1;
        offsetX[3][2] = 0;
        offsetY[3][2] = -1;
        offsetX[3][3] = 0;
        offsetY[3][3] = 1;
        offsetX[3][4] = 0;
        offsetY[3][4] = -2;
    }

    /**
     * With every entry zero, each test applies no shift.
     */
    public final void useShapeEmpty() {
        offsetX[0][0] = 0;
        offsetY[0][0] = 0;
        offsetX[0][1] = 0;
        offsetY[0][1] = 0;
        offsetX[0][2] = 0;
        offsetY[0][2] = 0;
        offsetX[0][3] = 0;
        offsetY[0][3] = 0;
        offsetX[0][4] = 0;
        offsetY[0][4] = 0;
        offsetX[1][0] = 0;
        offsetY[1][0] = 0;
        offsetX[1][1] = 0;
        offsetY[1][1] = 0;
        offsetX[1][2] = 0;
        offsetY[1][2] = 0;
        offsetX[1][3] = 0;
        offsetY[1][3] = 0;
        offsetX[1][4] = 0;
        offsetY[1][4] = 0;
        offsetX[2][0] = 0;
        offsetY[2][0] = 0;
        offsetX[2][1] = 0;
        offsetY[2][1] = 0;
        offsetX[2][2] = 0;
        offsetY[2][2] = 0;
        offsetX[2][3] = 0;
        offsetY[2][3] = 0;
        offsetX[2][4] = 0;
        offsetY[2][4] = 0;
        offsetX[3][0] = 0;
        offsetY[3][0] = 0;
        offsetX[3][1] = 0;
        offsetY[3][1] = 0;
        offsetX[3][2] = 0;
        offsetY[3][2] = 0;
        offsetX[3][3] = 0;
        offsetY[3][3] = 0;
        offsetX[3][4] = 0;
        offsetY[3][4] = 0;
    }

}
