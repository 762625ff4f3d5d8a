/*
 * Shows a purchase prompt over a blue gradient. drawOverlay renders the gradient into the shared
 * back buffer, and paint copies that buffer to the screen before drawing centred text and two
 * corner labels. Key code 23 quits the application, and 24 opens the address in the Buy-URI
 * application property.
 */
import javax.microedition.lcdui.Graphics;

public final class BuyScreen extends BaseScreen {
    public final void enter(Object obj) {
		active = true;
    }

    public final void drawOverlay(Graphics g, int currentFrame, int nextFrame) {
        // Draw the gradient background into the back buffer
        Renderer.drawGradient(bluelava.backBuffer, -1);
    }

    public final void paint(Graphics g, boolean fade) {
	    int x = bluelava.getScreenWidth() >> 1;
	    // The five text lines start 35 pixels above the middle and step down 12 pixels each, so on
	    // a 208-pixel screen they land at 69, 81, 93, 105 and 117.
	    int y = bluelava.getScreenHeight() / 2 - 35;

		// Draw the current frame
        g.drawImage(bluelava.backBuffer, 0, 0, 20);

        Renderer.smallFont.drawText(g, "PRESS \"BUY\" TO", x, y, Graphics.HCENTER);
		
		y += 12;
		Renderer.smallFont.drawText(g, "PURCHASE THE FULL", x, y, Graphics.HCENTER);
		
		y += 12;
		Renderer.smallFont.drawText(g, "VERSION. ACCESS", x, y, Graphics.HCENTER);

		y += 12;
		Renderer.smallFont.drawText(g, "REQUIRES WIRELESS", x, y, Graphics.HCENTER);

		y += 12;
		Renderer.smallFont.drawText(g, "WEB SERVICE.", x, y, Graphics.HCENTER);

        Renderer.smallFont.drawText(g, "EXIT", 2, bluelava.screenHeight, 0);
        Renderer.smallFont.drawText(g, "BUY", bluelava.screenWidth, bluelava.screenHeight, 2);
    }

    public final boolean keyPressed(int keyCode) {

		if (keyCode == 23)
        {
			bluelava.exitApp();
		}
		else if (keyCode == 24)
        {
			String url = bluelava.midlet.getAppProperty("Buy-URI");
			
			// BUY NOW has been pressed
			bluelava.openUrl(url);
		}
        // Every key is reported as handled, including codes other than 23 and 24.
        return true;
    }
}
