/*
 * Credits screen. drawOverlay redraws the gradient back buffer, and paint copies it out, then
 * stacks a fixed block of centred text that includes the MIDlet-Version property, with a prompt
 * near the bottom. Any key returns to the previous screen.
 */
import javax.microedition.lcdui.Graphics;

public final class CreditsScreen extends BaseScreen {

    public final void enter(Object obj) {
		active = true;
    }

    public final void drawOverlay(Graphics g, int currentFrame, int nextFrame) {
        // Draw the gradient background into the back buffer
        Renderer.drawGradient(bluelava.backBuffer, -1);
    }

    public final void paint(Graphics g, boolean fade) {
        // Draw the current frame
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(bluelava.backBuffer, 0, 0, 20);

		String version = bluelava.instance.getAppProperty("MIDlet-Version");
		// When the MIDlet-Version property is absent, the version is shown as "1.0".
		if (version == null) {
			version = "1.0";
		}

		int w = bluelava.getScreenWidth() >> 1;
		// Screens taller than 176 pixels get a 15-pixel top margin and others get 2. Lines step 10
		// pixels, with 12 before each section break, so the last line sits 144 pixels below the
		// start: at 159 on tall screens and 146 on short ones.
		int y = bluelava.getScreenHeight() > 176 ? 15 : 2;
		Renderer.smallFont.drawText(g, "TETRIS", w, y, 1);
		y += 10;
		Renderer.smallFont.drawText(g, "GAME TECHNOLOGY (C) 2007", w, y, 1);
		y += 10;
		Renderer.smallFont.drawText(g, "SAMPLE SOFT CO.", w, y, 1);
		y += 10;
		Renderer.smallFont.drawText(g, "SAMPLE SOFT, SS AND SS", w, y, 1);
		y += 10;
		Renderer.smallFont.drawText(g, "LOGO ARE TRADEMARKS OF", w, y, 1);
		y += 10;
		Renderer.smallFont.drawText(g, "SAMPLE SOFT CO.", w, y, 1);
		y += 10;
		Renderer.smallFont.drawText(g, "IN THE U.S.AND/OR OTHER", w, y, 1);
		y += 10;
		Renderer.smallFont.drawText(g, "COUNTRIES. SS(TM) IS AN", w, y, 1);
		y += 10;
		Renderer.smallFont.drawText(g, "SAMPLE SOFT(TM) BRAND.", w, y, 1);
		y += 12;
		Renderer.smallFont.drawText(g, "DEVELOPED BY ", w, y, 1);
		y += 10;
		Renderer.smallFont.drawText(g, "SAMPLE SOFT CO.", w, y, 1);
		y += 10;
		Renderer.smallFont.drawText(g, ("VERSION NUMBER:" + version), w, y, 1);
		y += 12;
		Renderer.smallFont.drawText(g, "CUSTOMER SERVICE:", w, y, 1);
		y += 10;
		Renderer.smallFont.drawText(g, "SEND EMAIL TO", w, y, 1);
		y += 10;
		Renderer.smallFont.drawText(g, "SUPPORT@SAMPLESOFT.EXAMPLE", w, y, 1);

        Renderer.smallFont.drawText(g, "PRESS ANY KEY", bluelava.getScreenWidth() / 2, bluelava.getScreenHeight() - 12, Graphics.HCENTER);
    }

    public final boolean keyPressed(int keyCode) {
        bluelava.goBack();
        return true;
    }

}
