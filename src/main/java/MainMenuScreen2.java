/*
 * Draws the title menu. drawOverlay renders a gradient, a logo and the mode name into the shared
 * back buffer and sets menuX, menuY and anchor, which paint then uses to place eight labels. paint
 * rebuilds the buffer only when layoutRefreshed is set. keyPressed moves the highlight and opens
 * the chosen screen, while the static loading flag swaps the menu for a loading message.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title screen that shows the 8 menu items.
 */
public final class MainMenuScreen2 extends BaseScreen {

    public int menuX;
    public int menuY;
    public int selected; // 0-7, menu item currently highlighted

    /**
     * Alignment passed to drawText with menuX: 1 when menuX is the screen middle, 2 when it is 4
     * pixels from the right edge.
     */
    public int anchor;
    /**
     * Static, so it is shared by every instance; it is true only while keyPressed is inside the
     * show call for item 0.
     */
    public static boolean loading;

    public final void enter(Object marker) {
        super.active = true;
    }

    public final void drawOverlay(Graphics g, int w, int h) {
        Image logo;
        try {
            // The logo is reloaded on every call. If it cannot be read, nothing is drawn and
            // menuX, menuY and anchor keep their previous values (0 before the first success).
            logo = Image.createImage("/tlogo.png");
        } catch (IOException e) {
            return;
        }

        String gameName = "MARATHON";
        // Mode 1 and mode 2 pick the other names; any other mode keeps the default.
        if (TetrisScreen.mode == 1) gameName = "ULTRA";
        if (TetrisScreen.mode == 2) gameName = "40 LINES";

        Renderer.drawGradient(bluelava.backBuffer, 0xffffffff);

        // Divides the height left after the logo, 63 more pixels and a 10-pixel margin into
        // thirds. Example: h 208 and a 60-pixel logo give (208-10-60-63)/3 = 25, placing the logo
        // at y 15, the mode name at 55 and menuY at 183.
        int textY = (h - 10 - logo.getHeight() - 63) / 3;

        if (textY > 2) {
            menuX = w / 2;
            anchor = 1;
            g.drawImage(logo, (w - logo.getWidth()) / 2 + 4 + 1, textY - 10, 20);
            Renderer.bodyFont.drawText(g, gameName, menuX, textY + 30, 1);
            menuY = h - textY;
        } else {
            menuX = w - 4;
            anchor = 2;
            g.drawImage(logo, 4, 11, 20);
            menuY = h - 4;
        }
    }

    public final void paint(Graphics g, boolean x) {
        // The back buffer is rebuilt only while layoutRefreshed is set; every other paint just copies
        // it.
        if (bluelava.layoutRefreshed) {
            drawOverlay(bluelava.backBuffer.getGraphics(), bluelava.getScreenWidth(), bluelava.getScreenHeight());
            bluelava.layoutRefreshed = false;
        }

        g.drawImage(bluelava.backBuffer, 0, 0, 20);

        if (!loading) {
            int y;
            // Eight labels 13 pixels apart span 91 pixels, so EXIT lands at menuY-4 on screens
            // wider than 176 and at menuY-9 otherwise. The highlighted item uses labelFont and the
            // others use titleFont.
            if (bluelava.getScreenWidth() > 176) {
                y = menuY - 95;
            } else {
                y = menuY - 100;
            }

            // 0: PLAY / DEMO
            if (selected == 0) {
                if (!bluelava.demoMode)
                    Renderer.labelFont.drawText(g, "PLAY", menuX, y, anchor);
                else
                    Renderer.labelFont.drawText(g, "DEMO", menuX, y, anchor);
                y += 13;
            } else {
                if (!bluelava.demoMode)
                    Renderer.titleFont.drawText(g, "PLAY", menuX, y, anchor);
                else
                    Renderer.titleFont.drawText(g, "DEMO", menuX, y, anchor);
                y += 13;
            }

            // 1: GAME MODE
            if (selected == 1) {
                Renderer.labelFont.drawText(g, "GAME MODE", menuX, y, anchor);
                y += 13;
            } else {
                Renderer.titleFont.drawText(g, "GAME MODE", menuX, y, anchor);
                y += 13;
            }

            // 2: RECORDS
            if (selected == 2) {
                Renderer.labelFont.drawText(g, "RECORDS", menuX, y, anchor);
                y += 13;
            } else {
                Renderer.titleFont.drawText(g, "RECORDS", menuX, y, anchor);
                y += 13;
            }

            // 3: HELP
            if (selected == 3) {
                Renderer.labelFont.drawText(g, "HELP", menuX, y, anchor);
                y += 13;
            } else {
                Renderer.titleFont.drawText(g, "HELP", menuX, y, anchor);
                y += 13;
            }

            // 4: OPTIONS
            if (selected == 4) {
                Renderer.labelFont.drawText(g, "OPTIONS", menuX, y, anchor);
                y += 13;
            } else {
                Renderer.titleFont.drawText(g, "OPTIONS", menuX, y, anchor);
                y += 13;
            }

            // 5: ABOUT
            if (selected == 5) {
                Renderer.labelFont.drawText(g, "ABOUT", menuX, y, anchor);
                y += 13;
            } else {
                Renderer.titleFont.drawText(g, "ABOUT", menuX, y, anchor);
                y += 13;
            }

            // 6: MORE GAMES
            if (selected == 6) {
                Renderer.labelFont.drawText(g, "MORE GAMES", menuX, y, anchor);
                y += 13;
            } else {
                Renderer.titleFont.drawText(g, "MORE GAMES", menuX, y, anchor);
                y += 13;
            }

            // 7: EXIT
            if (selected == 7) {
                Renderer.labelFont.drawText(g, "EXIT", menuX, y, anchor);
            } else {
                Renderer.titleFont.drawText(g, "EXIT", menuX, y, anchor);
            }
        } else {
            Renderer.labelFont.drawText(g, "LOADING...", bluelava.getScreenWidth() / 2, bluelava.getScreenHeight() - 26, 1);
            // Also writing the message into the back buffer keeps it visible in paints that only
            // copy the buffer.
            Renderer.labelFont.drawText(bluelava.backBuffer.getGraphics(), "LOADING...", bluelava.getScreenWidth() / 2, bluelava.getScreenHeight() - 26, 1);
            bluelava.startHighlight();
        }
    }

    public final boolean keyPressed(int key) {
        switch (key) {
        case 1:
            // Up and down keep the highlight within 0 to 7 and repaint only when it changes.
            if (selected > 0) {
                selected--;
                bluelava.repaint2();
            }
            break;

        case 2:
            if (selected < 7) {
                selected++;
                bluelava.repaint2();
            }
            break;

        case 5:
        case 22:
            switch (selected) {
            case 0: // PLAY / DEMO
                // loading is set before the repaint request and cleared once show returns; the
                // highlight started by paint is then stopped.
                loading = true;
                bluelava.repaint2();
                bluelava.show("tetris", null);
                loading = false;
                bluelava.stopHighlight();
                break;

            case 1: // GAME MODE
                bluelava.show("gameselect", null);
                break;

            case 2: // RECORDS
                if (bluelava.demoMode)
                    bluelava.show("unavail", null);
                else
                    bluelava.show("records", null);
                break;

            case 3: // HELP
                bluelava.show("help", null);
                break;

            case 4: // OPTIONS
                bluelava.show("options", null);
                break;

            case 5: // ABOUT
                bluelava.show("about", null);
                break;

            case 6: // MORE GAMES
                bluelava.openUrl(bluelava.midlet.getAppProperty("More-URI"));
                break;

            case 7: // EXIT
                bluelava.show("exitconfirm", null);
                break;
            }
            break;
        }
        return true;
    }
}
