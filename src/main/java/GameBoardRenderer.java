/*
 * Builds the tile images and the screen layout for the game board, then draws each frame on top of
 * a static background. layout picks the block size, renders 7 colors by 16 edge masks of block
 * tiles plus 16 border tiles, and ends by calling layoutBoard. layoutBoard paints the gradient,
 * board frame and panel labels once into bluelava.backBuffer, works out every panel position and
 * creates one off-screen image per panel. render then fills each panel image with its slice of the
 * back buffer, draws the live game data over it and blits it to the screen, so layoutBoard must
 * have set ready first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Performs renderer work for the game board.
 */
public final class GameBoardRenderer
{
    /**
     * Set by the constructor and cleared by releaseImages; the static relayoutAll reaches the
     * renderer through it.
     */
    public static GameBoardRenderer instance;

    public GameBoardRenderer()
    {
        instance = this;
    }

    public final void releaseImages()
    {
        // Drops the static reference as well as the shared tile arrays.
        instance = null;

        /*
         * Borders
         */
        for(int j = 0; j < 16; j++)
            borderImages[j] = null;

        /*
         * Block images
         */
        for(int i = 0; i < 7; i++)
            for(int j = 0; j < 16; j++)
                blockImages[i][j] = null;
    }

    public final void layout(int width, int height)
    {
        /*
         * Use the screen size to determine how big each block
         * should be in the game.  Pick biggest that fits.
         */
        for(int i = 3; i <= 12; i++)
        {
            int holdWidth = i * 4 + 4,
                nextWidth = i * 4 + 4;

            if(holdWidth < 29)
                holdWidth = 29;

            if(nextWidth < 41)
                nextWidth = 41;

            if(i * 10 + holdWidth + nextWidth <= width && i * 20 + 2 <= height)
                blockSize = i;
        }

        // With 8, max is 7 and close is 6 in the tile code below, so every bevel sits on the last
        // two pixel rows and columns.
        blockSize = 8; // Fixed size replaces the computed one

        // Called between the loading stages of layout, once before and once after the font, once
        // per color and twice after that.
        bluelava.advanceHighlight();

        /*
         * Load other items
         */
        if(font == null)
            font = new BitmapFont("/a8.fnt");

        bluelava.advanceHighlight();

        /*
         * Block images.
         */
        for(int color = 0; color < 7; color++)
        {
            bluelava.advanceHighlight();

            int red, green, blue;

            /*
             * Determine color
             */
            switch(color)
            {
                case 0:
                    red = 85; green = 85; blue = 255;
                    break;
                case 1:
                    red = 255; green = 128; blue = 0;
                    break;
                case 2:
                    red = 0; green = 192; blue = 0;
                    break;
                case 3:
                    red = 255; green = 0; blue = 0;
                    break;
                case 4:
                    red = 0; green = 240; blue = 240;
                    break;
                case 5:
                    red = 240; green = 240; blue = 0;
                    break;
                case 6:
                    red = 252; green = 10; blue = 252;
                    break;
                default:
                    red = 0; green = 0; blue = 0;
                    break;
            }

            /*
             * Draw image for each coalesce mask
             */
            for(int mask = 0; mask < 16; mask++)
            {
                // One tile per color and mask, each a fresh blockSize by blockSize image painted
                // by drawBlockTile; e.g. index [3][5] is color 3 with its left and right bits set.
                blockImages[color][mask] = Image.createImage(blockSize, blockSize);
                drawBlockTile(blockImages[color][mask], red, green, blue, mask, blockSize);
            }
        }

        /*
         * Border images
         */
        bluelava.advanceHighlight();

        for(int i = 0; i < 16; i++)
        {
            // A border tile is black with red edges drawn along each side whose mask bit is clear;
            // mask 5 (bits 1 and 4) draws only the bottom and top edges.
            borderImages[i] = Image.createImage(blockSize, blockSize);

            /*
             * A cleared mask bit means that side gets drawn.
             */
            boolean left   = (i & 1) == 0,
                    bottom = (i & 2) == 0,
                    right  = (i & 4) == 0,
                    top    = (i & 8) == 0;

            Graphics g = borderImages[i].getGraphics();

            g.setColor(0, 0, 0);
            g.fillRect(0, 0, blockSize, blockSize);
            g.setColor(255, 0, 0);

            // max is the last pixel of the tile and close the one before it, so the bottom and
            // right edges are drawn one pixel in from the tile edge.
            final int max = blockSize - 1;
            final int close = blockSize - 2;

            /* Render as necessary */
            if(left) drawBevelLine(g, 0, 0, 0, bottom ? close : max);
            if(bottom) drawBevelLine(g, 0, close, right ? close : max, close);
            if(right) drawBevelLine(g, close, 0, close, bottom ? close : max);
            if(top) drawBevelLine(g, 0, 0, right ? close : max, 0);

            /* Corners */
            if(!top && !left) drawBevelLine(g, 0, 0, 0, 0);
            // When a side's bit is set no edge line is drawn there, so these single-pixel or short
            // marks fill the corner where two set sides meet.
            if(!top && !right) drawBevelLine(g, close, 0, max, 0);
            if(!bottom && !left) drawBevelLine(g, 0, close, 0, max);
            if(!bottom && !right)
            {

                drawBevelLine(g, close, close, max, close);
                drawBevelLine(g, close, close, close, max);
            }
        }

        screenWidth = width;
        screenHeight = height;

        bluelava.advanceHighlight();

        layoutBoard(1);
        layoutBoard(1);
    }

    /**
     * Paints one block tile: a flat base color, a lighter bevel on the left and top, and a black
     * outer line with a darker inner line on the bottom and right. A side is skipped when its mask
     * bit is set (1 left, 2 bottom, 4 right, 8 top), so neighbouring blocks look merged.
     */
    public final void drawBlockTile(Image image, int red, int green, int blue, int coalesceMask, int size)
    {
        Graphics g = image.getGraphics();

        boolean left   = (coalesceMask & 1) == 0,
                bottom = (coalesceMask & 2) == 0,
                right  = (coalesceMask & 4) == 0,
                top    = (coalesceMask & 8) == 0;

        /*
         * Determine bevel color
         */
        int bevelRed;
        int bevelGreen;
        int bevelBlue;

        // Bevel adds 120 per channel capped at 255, so any channel of 135 or more saturates; for
        // color 0 (85, 85, 255) the bevel is (205, 205, 255).
        if(red >= 135)
            bevelRed = 255;
        else
            bevelRed = red + 120;

        if(green >= 135)
            bevelGreen = 255;
        else
            bevelGreen = green + 120;

        if(blue >= 135)
            bevelBlue = 255;
        else
            bevelBlue = blue + 120;

        int shadowRed;
        int shadowGreen;
        int shadowBlue;

        // Shadow subtracts 120 and floors at 0; for color 0 (85, 85, 255) the shadow is (0, 0,
        // 135).
        if(red <= 120)
            shadowRed = 0;
        else
            shadowRed = red - 120;

        if(green <= 120)
            shadowGreen = 0;
        else
            shadowGreen = green - 120;

        if(blue <= 120)
            shadowBlue = 0;
        else
            shadowBlue = blue - 120;

        /*
         * Fill
         */
        final int max = size - 1;
        final int close = size - 2;

        g.setColor(red, green, blue);
        g.fillRect(0, 0, size, size);

        /*
         * Bevel
         */
        g.setColor(bevelRed, bevelGreen, bevelBlue);

        if(left)
            drawBevelLine(g, 0, 0, 0, max);

        if(top)
            drawBevelLine(g, 0, 0, max, 0);

        if(bottom)
        {
            g.setColor(0, 0, 0);
            drawBevelLine(g, 0, max, max, max);

            g.setColor(shadowRed, shadowGreen, shadowBlue);
            // If the right side is also drawn the bottom shadow stops at close so it meets the
            // right shadow line; otherwise it runs to max.
            if(right)
                drawBevelLine(g, 0, close, close, close);
            else
                drawBevelLine(g, 0, close, max, close);
        }

        if(right)
        {
            g.setColor(0, 0, 0);
            drawBevelLine(g, max, 0, max, max);

            g.setColor(shadowRed, shadowGreen, shadowBlue);
            if(bottom)
                drawBevelLine(g, close, 0, close, close);
            else
                drawBevelLine(g, close, 0, close, max);
        }

        /*
         * Corners
         */
        if(!top || !left) // Light
        {
            // With the top or left side skipped, the top-left pixel is set to the bevel color.
            g.setColor(bevelRed, bevelGreen, bevelBlue);
            drawBevelLine(g, 0, 0, 0, 0);
        }

        // Puts the base color back on the pixel where the left bevel crosses the bottom shadow
        // row.
        if(bottom && left) // Dark
        {
            g.setColor(red, green, blue);
            drawBevelLine(g, 0, close, 0, close);
        }

        if(top && right) // Dark
        {
            g.setColor(red, green, blue);
            drawBevelLine(g, close, 0, close, 0);
        }

        // When both bottom and right are skipped, only an inner corner mark is drawn: a black
        // pixel at (max, max) and shadow lines along close.
        if(!bottom && !right) // Inner bottom-right corner
        {
            g.setColor(0, 0, 0);
            drawBevelLine(g, max, max, max, max);

            g.setColor(shadowRed, shadowGreen, shadowBlue);
            drawBevelLine(g, close, close, max, close);
            drawBevelLine(g, close, close, close, max);
        }
    }

    /**
     * Draws the line and then also plots each endpoint as a one-pixel line.
     */
    public final void drawBevelLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y1, x1, y1);
        g.drawLine(x2, y2, x2, y2);
    }

    public final void render(Graphics g, GameThread game)
    {
        /*
         * Don't render anything if not yet ready
         */
        if(!ready)
            return;

        /*
         * Hold piece
         */
        Graphics holdGraphics = holdImage.getGraphics();
        // The hold panel sits at the screen origin, so the back buffer is copied unshifted to give
        // it its background.
        holdGraphics.drawImage(bluelava.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        if(game.heldPiece != null && !game.isOver())
        {
            Piece drawHold = game.heldPiece.piece;
            int drawHoldRotation = game.heldPiece.rotation;

            // The piece is drawn from holdX and holdY shifted by the piece's width and height for
            // its current rotation.
            int x = holdX + drawHold.getWidthFor(drawHoldRotation),
                y = holdY + drawHold.getHeightFor(drawHoldRotation);

            drawHold.drawOutline(holdGraphics, x, y, drawHoldRotation);
            drawHold.drawPieceRotated(holdGraphics, drawHold.colorIndex, x, y, drawHoldRotation);
        }

        g.drawImage(holdImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        /*
         * Level
         */
        Graphics lvlGraphics = levelImage.getGraphics();
        // The level panel is placed at y = holdHeight, so the back buffer is shifted up by that
        // amount to line up with it.
        lvlGraphics.drawImage(bluelava.backBuffer, 0, -holdHeight, Graphics.TOP | Graphics.LEFT);
        game.stats.drawStats(lvlGraphics, holdCenterX, lvlLabelY-28, goalY-28);

        /*
         * Score
         */
        Graphics scoreGraphics = scoreImage.getGraphics();
        // Negative offsets make the score panel show exactly the back buffer region it will cover
        // at (scoreX, scoreHeight).
        scoreGraphics.drawImage(bluelava.backBuffer, -scoreX, -scoreHeight, Graphics.TOP | Graphics.LEFT);
        game.stats.drawScore(scoreGraphics, scoreCenterX, scoreY-16);

        g.drawImage(levelImage, 0, holdHeight, Graphics.TOP | Graphics.LEFT);
        g.drawImage(scoreImage, scoreX, scoreHeight, Graphics.TOP | Graphics.LEFT);

        /*
         * Board
         */
        Graphics boardGraphics = boardImage.getGraphics();
        boardGraphics.drawImage(bluelava.backBuffer, -boardX, 0, Graphics.TOP | Graphics.LEFT);
        // The board image starts at boardX, so the grid is drawn at x = margin inside it.
        game.board.draw(boardGraphics, margin, boardY, blockSize);

        g.drawImage(boardImage, boardX, 0, Graphics.TOP | Graphics.LEFT);

        /*
         * Preview piece
         */
        Graphics previewGraphics = nextImage.getGraphics();
        previewGraphics.drawImage(bluelava.backBuffer, -nextX, 0, Graphics.TOP | Graphics.LEFT);
        game.nextPiece.draw(previewGraphics, nextCenterX, nextY, nextCellSize);

        g.drawImage(nextImage, nextX, 0, Graphics.TOP | Graphics.LEFT);

        /*
         * Board overlay
         */
        if(game.overlay != null && !game.isOver()) // No board overlay if game over
        {
            // The clip limits the overlay to the playing field and is still set on g when render
            // returns.
            g.setClip(boardX + margin, boardY, boardWidth, boardHeight);
            game.overlay.drawOverlay(g, boardX + margin, boardY, blockSize);
        }
    }

    /**
     * Static so the block and border tiles and other code see the same size.
     */
    public static int blockSize; // block size in pixels

    /**
     * Indexed first by color 0 to 6, then by edge mask 0 to 15.
     */
    public static Image[][] blockImages = new Image[7][16]; // [color 0-6][coalesce mask 0-15]: tiles for blocks

    public static Image[] borderImages = new Image[16]; // [coalesce mask 0-15]: tiles for borders
    
    public BitmapFont font;

    /*
     * Dimensions
     */

    public int screenWidth; // x
    public int screenHeight; // y

    public int boardWidth; // x
    public int boardHeight; // y

    public int sidebarWidth; // x

    public int boardX; // x

    public int margin;

    public int boardY; // y

    public int holdX; // x
    public int holdY; // y

    public int holdHeight; // height
    public int levelY; // y
    public int holdCenterX; // x
    public int lvlLabelY; // y
    public int goalY; // y

    public int nextX; // x
    public int nextCenterX; // x
    public int nextY;
    public int nextCellSize;

    public int scoreX; // x
    public int scoreHeight; // height
    public int scoreCenterX; // x
    public int scoreY; // y

    /*
     * Images
     */
    public Image holdImage,
                  levelImage,
                  nextImage,
                  boardImage,
                  scoreImage;
    
    /**
     * render does nothing until layoutBoard has created the panel images and set this.
     */
    public boolean ready;

    /*
     * Required by the game
     */
    
    public static final void relayoutAll(int lvl) { instance.layoutBoard(lvl); }
    
    public final void relayout(int lvl) { layoutBoard(lvl); }
    
    /**
     * The labels and frame are drawn into the back buffer, not the panel images, so they show up
     * through the background copies made by render. For example, on a 176 by 208 screen with
     * blockSize 8: board 80 by 160, sidebarWidth 83, boardX 43, boardY 24.
     */
    public final void layoutBoard(int lvl)
    {
        Graphics g = bluelava.backBuffer.getGraphics();
        // The level number is passed to the gradient, so relayout with a new level redraws the
        // background.
        Renderer.drawGradient(bluelava.backBuffer, lvl);

        /*
         * Assign dimensions
         */
        boardWidth = blockSize * 10;
        boardHeight = blockSize * 20;
        margin = 2;
        sidebarWidth = boardWidth + margin + margin - 1;

        // Centres the board column, then moves it 3 pixels left; (176 - 83) / 2 - 3 = 43.
        boardX = (screenWidth - sidebarWidth) / 2 - 3;

        boardY = (screenHeight - boardHeight) / 2;

        /*
         * Board image
         */
        boardImage = Image.createImage(sidebarWidth, screenHeight);

        /*
         * Board "background"
         */

        /* Background */
        g.setColor(0, 0, 0);
        g.fillRect(boardX + margin - 1, boardY, boardWidth + 1, boardHeight);

        /* Border */
        g.setColor(0, 200, 255);
        g.drawRect(boardX + margin - 2, boardY - 1, boardWidth + 2, boardHeight + 1);

        /*
         * Hold piece image
         */
        int holdWidth = boardX,
            holdHeight = boardY + 7 + blockSize * 4 + 2;

        // In the example, holdHeight = 24 + 7 + 32 + 2 = 65, holdX = 21 and holdY = 65 - 16 = 49.
        holdX = holdWidth / 2;
        holdY = holdHeight - blockSize * 2;

        holdImage = Image.createImage(holdWidth, holdHeight);
        font.drawText(g, "HOLD", holdX, boardY - 1, 1); // -1 = border offset

        /*
         * Number displays
         */
        this.holdHeight = holdHeight;
        // levelY is relative to the level image, which begins at holdHeight; in the example 24 +
        // 160 - 68 - 65 = 51, giving lvlLabelY 74 and goalY 105.
        levelY = boardY + boardHeight - 68 - this.holdHeight;
        holdCenterX = holdWidth / 2;
        lvlLabelY = levelY + 23;
        goalY = levelY + 54;

        levelImage = Image.createImage(holdWidth, screenHeight - this.holdHeight);

        // The label depends on TetrisScreen.mode: "LVL" when it is 0, "TIME" otherwise.
        if(TetrisScreen.mode == 0)
            font.drawText(g, "LVL", holdCenterX, this.holdHeight + lvlLabelY - 40, 1);
        else
            font.drawText(g, "TIME", holdCenterX, this.holdHeight + lvlLabelY - 40, 1);

        font.drawText(g, "GOAL", holdCenterX, this.holdHeight + goalY - 40, 1);

        /*
         * Preview piece
         */
        nextX = boardX + sidebarWidth;

        // The preview column takes all width to the right of the board; in the example nextX = 126
        // and nextWidth = 50.
        int nextWidth = screenWidth - nextX;

        nextCenterX = nextWidth / 2;

        nextY = boardY + 7 + 4 + blockSize + 6;
        // In the example nextCellSize = 19 and nextY = 49, so the preview image is 49 + 19 * 4 =
        // 125 pixels tall.
        nextCellSize =  blockSize * 2 + 3; // piece width + margin size (3 = margin)

        nextImage = Image.createImage(nextWidth, nextY + nextCellSize * 4);
        font.drawText(g, "NEXT", nextX + nextCenterX, boardY - 1, 1);

        /*
         * Score
         */
        int scoreWidth;

        // The score column reuses the preview column's width and x position and starts directly
        // below the preview image.
        scoreWidth = nextImage.getWidth();

        scoreX = nextX;
        scoreHeight = nextImage.getHeight();

        int scoreRawHeight = screenHeight - scoreHeight;

        scoreCenterX = scoreWidth / 2;

        // scoreY is relative to the score image; in the example 65 + 105 - 125 = 45, putting the
        // score text at screen y 125 + 29 = 154.
        scoreY = holdHeight + goalY - scoreHeight;

        scoreImage = Image.createImage(scoreWidth, scoreRawHeight);
        font.drawText(g, "SCORE", scoreX + scoreCenterX, scoreHeight + scoreY - 30, 1);

        /*
         * After everything is updated, mark as ready for display
         */
        ready = true;
    }
}
