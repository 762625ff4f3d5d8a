/*
 * Static drawing helpers, plus the bitmap fonts shared by the screens. drawGradient paints a
 * vertical blue gradient overlaid with a grid of randomly present squares. Each of the results
 * methods redraws that gradient into the shared back buffer and then lays out a mode's final
 * figures in centred rows and columns. The font fields have to be set before any text is drawn.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    public static Random random;
    public static BitmapFont titleFont;
	public static BitmapFont labelFont;
	public static BitmapFont smallFont;
    public static BitmapFont valueFont;
    public static BitmapFont bodyFont;

	public static final void drawGradient(Image image, int frame) {
		drawGradient(image.getGraphics(), image.getWidth(), image.getHeight(), frame);
	}
	
	public static final void drawGradient(Graphics g, int imageWidth, int imageHeight, int frame) {
 		if (random == null) {
			random = new Random();
		}

        try {
        // The frame is decremented and floored at 0, so both -1 and 1 select tap 0. Only frame % 5
        // matters afterwards, which gives five colour schemes.
        if (--frame < 0) {
            frame = 0;
        }

		final int tap1 = frame % 5;

		int rIdx = tap1 * 8;
		int bIdx = 40 - (tap1 * 8);

		int r2Idx = tap1 * 51;
		int b2Idx = 255 - (tap1 * 51);

		final int imgH = imageHeight;

		// Row colours use 16.16 fixed point. With tap 0 the top is (0, 0, 40) and the bottom (0,
		// 0, 255), so on a 200-row image the blue step is (215 << 16) / 200 = 70451, about 1.07
		// per row. A zero height makes this division throw, and the outer catch then ends the call
		// with nothing drawn.
		final int rDiff = ((r2Idx - rIdx) << 16) / imgH;
		final int bDiff = ((b2Idx - bIdx) << 16) / imgH;

		int c1 = rIdx << 16;
		int c3 = bIdx << 16;

		// Vertical gradient from the start colour to the end colour
		for (int j = 0; j < imgH; j++) {
			g.setColor(c1 >> 16, 0, c3 >> 16);
			g.drawLine(0, j, imageWidth, j);

			c1 += rDiff;
			c3 += bDiff;
		}

		// Squares start at 80% of the end colour and brighten towards it
		rIdx = r2Idx - (r2Idx / 5);
		int c2 = 0;
		bIdx = b2Idx - (b2Idx / 5);

		// There are 13 rows of squares. Red and blue close the remaining fifth over 12 stops, and
		// green rises by 5 per row (327680 is 5 << 16). Each channel is clamped to 255 << 16.
		final int ditherStops = 12;
		final int vDiff = ((r2Idx - rIdx) << 16) / ditherStops;
		final int gradient = 327680;
		final int vDiff2 = ((b2Idx - bIdx) << 16) / ditherStops;

		c1 = rIdx << 16;
		c3 = bIdx << 16;

		// Scatter random squares over the gradient
		int starGap = imgH / 11;
		int starw = starGap - 2;
		int starY = 1;

		for (int j = 0; j <= ditherStops; j++) {
			g.setColor(c1 >> 16, c2 >> 16, c3 >> 16);
			c1 += vDiff;

			if (c1 > 16711680) {
				c1 = 16711680;
			}
			else if (c1 < 0) {
				c1 = 0;
			}

			c2 += gradient;
			if (c2 > 16711680) {
				c2 = 16711680;
			}
			else if (c2 < 0) {
				c2 = 0;
			}

			c3 += vDiff2;

			if (c3 > 16711680) {
				c3 = 16711680;
			}
			else if (c3 < 0) {
				c3 = 0;
			}

			int starX = 1;

			for (int jj = 0; jj <= (imageWidth / starGap); jj++) {
					try {
						if (random == null) {
							random = new Random();
						}
						// A square is drawn only when nextInt() is positive, which holds for just
						// under half of all int values.
						if (random.nextInt() > 0) {
							g.fillRect(starX, starY, starw, starw);
						}
					}
					catch (Exception e) {
					}

				starX += starGap;
			}

			starY += starGap;
		}
        }
        catch (Exception e) {
        }

		// Clearing the field makes the next call start with a new Random.
		random = null;
	}




public final static void draw40LinesResults(String playerName, int playerScore, int timeInTenths) {
    Renderer.drawGradient(bluelava.backBuffer, 1);

    // The 40-pixel block is centred with a 6-pixel offset, so on a 208-pixel screen it starts at
    // 90.
    int thisY = (bluelava.getScreenHeight() - 40) / 2 + 6;

    int centerW = bluelava.getScreenWidth() / 2;

    Graphics g = bluelava.backBuffer.getGraphics();
    bodyFont.drawText( g, "40 LINES", centerW, 2, Graphics.HCENTER );
    bodyFont.drawText( g, playerName, centerW, 22, Graphics.HCENTER );
    valueFont.drawText( g, "TIME", centerW, thisY, Graphics.HCENTER );

    thisY += 15;

    // Tenths are split into seconds and one decimal, so 1234 becomes "123.4".
    String timeStr = Integer.toString(timeInTenths / 10) + "." + Integer.toString(timeInTenths % 10);
    bodyFont.drawText( g, timeStr, centerW, thisY, Graphics.HCENTER );
    thisY += 25;
    valueFont.drawText( g, "SCORE", centerW, thisY, Graphics.HCENTER );
    thisY += 15;
    bodyFont.drawText( g, Integer.toString(playerScore), centerW, thisY, Graphics.HCENTER );
}



    public static final void drawUltraResults(String playerName, int playerScore, int level, int lines) {
        Renderer.drawGradient(bluelava.backBuffer, 1);

        Graphics g = bluelava.backBuffer.getGraphics();

        int screenW = bluelava.getScreenWidth();
        int screenH = bluelava.getScreenHeight();
        int centerH = (screenH - 40) / 2 + 6;
        int centerW = screenW / 2;
        // qw is a quarter of the width, so the paired LEVEL and LINES columns sit at 1/4 and 3/4
        // across.
        int qw = centerW / 2;

        bodyFont.drawText( g, "ULTRA", centerW, 2, Graphics.HCENTER );
        bodyFont.drawText( g, playerName, centerW, 22, Graphics.HCENTER );

        valueFont.drawText( g, "SCORE", centerW, centerH, Graphics.HCENTER );
        centerH += 15;
        bodyFont.drawText( g, Integer.toString(playerScore), centerW, centerH, Graphics.HCENTER );
        centerH += 25;

        valueFont.drawText( g, "LEVEL", qw, centerH, Graphics.HCENTER );
        valueFont.drawText( g, "LINES", centerW + qw, centerH, Graphics.HCENTER );

        centerH += 15;

        bodyFont.drawText( g, Integer.toString(level), qw, centerH, Graphics.HCENTER );
        bodyFont.drawText( g, Integer.toString(lines), centerW + qw, centerH, Graphics.HCENTER );
    }

    public static final void drawMarathonResults(String playerName, int playerScore, int level, int lines, int efficPct, int effic) {
        Renderer.drawGradient(bluelava.backBuffer, 1);
        Graphics g = bluelava.backBuffer.getGraphics();

        int screenW = bluelava.getScreenWidth();
        int screenH = bluelava.getScreenHeight();
        // The block is 62 pixels tall to fit the extra row of figures, so on a 208-pixel screen it
        // starts at 79.
        int centerH = (screenH - 62) / 2 + 6;
        int centerW = screenW / 2;
        int qw = centerW / 2;

        bodyFont.drawText( g, "MARATHON", centerW, 2, Graphics.HCENTER );
        bodyFont.drawText( g, playerName, centerW, 22, Graphics.HCENTER );

        valueFont.drawText( g, "SCORE", centerW, centerH, Graphics.HCENTER );
        centerH += 15;
        bodyFont.drawText( g, Integer.toString(playerScore), centerW, centerH, Graphics.HCENTER );
        centerH += 25;

        valueFont.drawText( g, "LEVEL", qw, centerH, Graphics.HCENTER );
        valueFont.drawText( g, "LINES", centerW + qw, centerH, Graphics.HCENTER );

        centerH += 15;

        bodyFont.drawText( g, Integer.toString(level), qw, centerH, Graphics.HCENTER );
        bodyFont.drawText( g, Integer.toString(lines), centerW + qw, centerH, Graphics.HCENTER );

        centerH += 25;

        valueFont.drawText( g, "EFFICIENCY", qw + 4, centerH, Graphics.HCENTER );
        valueFont.drawText( g, "POWER", centerW + qw, centerH, Graphics.HCENTER );

        centerH += 15;

        bodyFont.drawText( g, Integer.toString(efficPct) + "%", qw, centerH, Graphics.HCENTER );
        bodyFont.drawText( g, Integer.toString(effic), centerW + qw, centerH, Graphics.HCENTER );
    }
}
