import javax.microedition.lcdui.Graphics;

/**
 * This screen is displayed if the user attempt to access a feature that's
 * only available in the full version of the game.
 */
public final class FullVersionScreen extends BaseScreen {

    /**
     * Marks the screen as covering the whole display.
     */
    public final void enter(Object parameter) {
        // A covering screen makes goBack() and paint() treat it as the full-screen background.
        active = true;
    }

    /**
     * Renders the scene to the backbuffer, as an overlay for the currently
	 * showing level.
     * @param g the graphics context to draw on.
     * @param width how wide the area we have to draw is in pixels.
     * @param height how high the area we have to draw is in pixels.
     */
    public final void drawOverlay(Graphics g, int width, int height) {
		// The gradient goes into the shared backBuffer, which paint() then copies to the display.
		Renderer.drawGradient(bluelava.backBuffer, 0xffffffff);
    }

    /**
     * Draws the game's state to the screen.
     * @param g the graphics context to draw onto.
     * @param all if true, draw the whole thing, including the level itself.
     */
    public final void paint(Graphics g, boolean all) {
		g.drawImage(bluelava.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

		// This is half the canvas width, e.g. 176 >> 1 = 88. The text lines are spaced 15 pixels
		// apart from y = 30.
		int x = bluelava.getScreenWidth() >> 1;
		Renderer.smallFont.drawText(g,     "THIS FEATURE IS ONLY", x, 30, 1);
		Renderer.smallFont.drawText(g,         "AVAILABLE ON THE", x, 45, 1);
		Renderer.smallFont.drawText(g,              "FULL VERSION.", x, 60, 1);
		Renderer.smallFont.drawText(g,              "PRESS \"BUY\" TO", x, 75, 1);
		Renderer.smallFont.drawText(g,            "PURCHASE IT. ACCESS", x, 90, 1);
		Renderer.smallFont.drawText(g,             "REQUIRES WIRELESS", x, 105, 1);
		Renderer.smallFont.drawText(g,              "WEB SERVICE.", x, 120, 1);

		String leftSoftkey = "BUY";
		Renderer.smallFont.drawText(g, leftSoftkey, 2, bluelava.screenHeight, 0);
		String rightSoftkey = "BACK";
		Renderer.smallFont.drawText(g, rightSoftkey, bluelava.screenWidth, bluelava.screenHeight, 2);
    }

    /**
     * Opens the purchase page or goes back.
     */
    public final boolean keyPressed(int action) {
		// 23 comes from the left softkey, labelled BUY. If "Buy-URI" is not set, openUrl() gets
		// null.
		if (action == 23) {
			String url = bluelava.midlet.getAppProperty("Buy-URI");
			bluelava.openUrl(url);

		} else if (action == 24) {
			// 24 comes from the right softkey, labelled BACK.
			bluelava.goBack();
		}

		// Every action is consumed, so screens below never see keys.
		return true;
    }
}
