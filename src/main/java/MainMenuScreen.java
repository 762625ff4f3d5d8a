import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** This is the app's main menu screen.
 *
 *  It draws a background image, a header and a column of banners,
 *  one of which is highlighted as the current selection.
 */
public final class MainMenuScreen extends BaseScreen {

    //--- app graphics
    public Image headerImage; //the screen header image
    public static Image backgroundImage; //the background image
	public Image[] bannerImages = null;
	public short[] bannerHeights = null;
	public int bannersHeight;

    //--- menu parameters

	public short selection = 1;
	public boolean exiting = false;
	public String moreUrl;
	public static String gameName = null;

    /**
     * Initializes the menu state.
     */
    public final void enter(Object parameter) {
        active = true;
		exiting = false;

		// If an image fails to load, this returns before loadBanners(), so the banners keep their
		// previous state.
		try {
			headerImage = Image.createImage("/header.png");
			backgroundImage = Image.createImage("/background.png");

		} catch (IOException e) {
			return;
		}
		loadBanners();
    }

	public final void resume() {
		exiting = false;
	}

    /**
     * Renders the scene to the backbuffer, as an overlay for the currently showing level.
     * @param g the graphics context to draw on.
     * @param width how wide the area we have to draw is in pixels.
     * @param height how high the area we have to draw is in pixels.
     */
    public final void drawOverlay(Graphics g, int width, int height) {
    }

    /**
     * Draws the game's state to the screen.
     * @param g the graphics context to draw onto.
     * @param all if true, draw the whole thing, including the level itself.
     */
    public final void paint(Graphics g, boolean all) {
        drawPage(g);

		if (!exiting) {
			String leftSoftkey = "EXIT";
			Renderer.smallFont.drawText(g, leftSoftkey, 2, bluelava.screenHeight, 0);

			String rightSoftkey = "SELECT";
			Renderer.smallFont.drawText(g, rightSoftkey, bluelava.screenWidth, bluelava.screenHeight, 2);
		}
    }

    public final boolean keyPressed(int action) {
		switch (action) {
			// move the selection up
			case 1:
				// At either end the key is still consumed, without a repaint.
				if (selection > 1) {
					--selection;
					bluelava.repaint2();
					return true;
				}
				break;

			// move the selection down
			case 2:
				if (selection < 5) {
					++selection;
					bluelava.repaint2();
					return true;
				}
				break;

			case 5:
			case 22:
			case 24:
				// selection runs from 1 to 5, so activate() receives 0 to 4.
				activate(selection - 1);
				break;

			case 23:
				// Setting exiting hides the softkey labels in any paint that happens before the
				// app is destroyed.
				exiting = true;
				bluelava.exitApp();
				break;
		}
		return true;
    }

    /**
     * Does something when an item is activated with the select key.
     */
	public final void activate(int i) {
		switch (i) {
			case 0:
				// reset() clears the whole stack, this menu included.
				bluelava.reset("ttclegal", null);
				break;

			case 1://SIMCITY
				gameName = "SIMCITY";
				bluelava.show("buydemo", null);
				break;

			case 2://BEJEWELED
				gameName = "BEJEWELED";
				bluelava.show("buydemo", null);
				break;

			case 3://MORE
				// openUrl() quits the app when the request returns.
				moreUrl = bluelava.midlet.getAppProperty("More-URI");
				bluelava.openUrl(moreUrl);
				break;
			case 4://ABOUT
 				bluelava.show("arcadeabout", null);
				bluelava.repaint2();
				break;
		}
	}

	public final void loadBanners() {
		try {
			// Images are loaded once and kept. The heights are recomputed on every enter().
			if (bannerImages == null) {
				bannerImages = new Image[5];
				for (int loop = 0; loop < bannerImages.length; loop++) {
					bannerImages[loop] = Image.createImage("/banner" + loop + ".png");
				}
			}
			bannerHeights = new short[bannerImages.length];
			bannersHeight = 0;
			for (int loop = 0; loop < bannerImages.length; loop++) {
				bannerHeights[loop] = (short)bannerImages[loop].getHeight();
				bannersHeight += bannerHeights[loop];
			}

		} catch (Exception e) {
			System.out.println("Exception in fillMainMenuImages(): " + e);
		}
	}

    /** Renders the menu to a graphics context, with a background image.
     *  @param g the graphics context
     */
    private void drawPage(final Graphics g) {
        try {
            //draws the background centred on the screen
			g.drawImage(backgroundImage, bluelava.getScreenWidth() / 2, bluelava.getScreenHeight() / 2, Graphics.HCENTER |  Graphics.VCENTER);

			// Banners are centred in the space between the header and the 15-pixel softkey row.
			// With height 208, header 40 and banners 100, y starts at 40 + (208-40-15-100)/2 = 66.
			// The 1-pixel gaps added below are not counted in bannersHeight.
			short x, y;

			// banners are centred vertically in the space below the header
			y = (short)(headerImage.getHeight() + (bluelava.getScreenHeight() - headerImage.getHeight() - 15 - bannersHeight) / 2);

            //Paint screen header
            g.drawImage(headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            //paint item images, each banner holds the normal and the selected look side by side
            for (int loop = 0; loop < bannerImages.length; loop++) {
				// Each banner image holds two looks side by side. The clip shows half its width,
				// centred; e.g. 160 wide on 176 gives x = 48.
				x = (short)((bluelava.getScreenWidth() - (bannerImages[loop].getWidth() / 2)) / 2);
				g.setClip(x, y, bannerImages[loop].getWidth() / 2, bannerImages[loop].getHeight());
				g.drawImage(bannerImages[loop], x, y, Graphics.LEFT | Graphics.TOP);

				// Drawing the image half its width further left shifts its right half into the
				// clip. In the example above, pixels 80..159 land at 48..127.
				if (selection == (loop + 1)) {
					g.drawImage(bannerImages[loop], x - (bannerImages[loop].getWidth() / 2), y, Graphics.LEFT | Graphics.TOP);
				}
				y += bannerImages[loop].getHeight() + 1;
            }

        } catch (Exception e) {
            System.out.println("Exception in drawMainPage(): " + e);
        }
    }
}
