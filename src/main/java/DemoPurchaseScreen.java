/*
 * Offers a two-item menu to download a demo or buy the full game, and opens the matching URL read
 * from the application properties. enter must run before paint or keyPressed, because exit drops
 * the menu that both of them use.
 */
import javax.microedition.lcdui.Graphics;

public final class DemoPurchaseScreen extends BaseScreen {
    public StyledMenu menu_;
    public String uri;

    public final void enter(Object marker) {
        menu_ = new StyledMenu("basic", MainMenuScreen.gameName);
        menu_.add(new MenuItem(0, "DOWNLOAD DEMO"));
        menu_.add(new MenuItem(1, "PURCHASE FULL"));
        menu_.layout();
    }

    public final void exit() {
        menu_ = null;
    }

    public final void paint(Graphics g, boolean x) {
        menu_.paint(g);
        g.setColor(255);

        // Limits drawing to a 15-pixel strip starting at screenHeight, repaints the background
        // there and puts the two soft-key labels on it.
        g.setClip(0, bluelava.screenHeight, bluelava.getScreenWidth(), 15);
        g.drawImage(MainMenuScreen.backgroundImage, 0, 0, 20);

        Renderer.smallFont.drawText(g, "CANCEL", 2, bluelava.screenHeight, 0);
        Renderer.smallFont.drawText(g, "SELECT", bluelava.screenWidth, bluelava.screenHeight, 2);
    }

    public final boolean keyPressed(int key) {
        if (menu_.handleKey(key)) {
            bluelava.repaint2();
            return true;
        }

        if (key == 5 || key == 22 || key == 24) {
            // Item ids 0 and 1 from enter choose the demo or the purchase property. Which property
            // pair is read depends on whether gameName equals one fixed name.
            switch (menu_.selected()) {
                case 0:
                    if (MainMenuScreen.gameName.equals("SIMCITY")) uri = bluelava.midlet.getAppProperty("Game1-Demo-URI");
                    else uri = bluelava.midlet.getAppProperty("Game2-Demo-URI");
                    bluelava.openUrl(uri);
                    break;
                case 1:
                    if (MainMenuScreen.gameName.equals("SIMCITY")) uri = bluelava.midlet.getAppProperty("Game1-Buy-URI");
                    else uri = bluelava.midlet.getAppProperty("Game2-Buy-URI");
                    bluelava.openUrl(uri);
                    break;
            }
        }

        if (key == 23) bluelava.goBack();
        return true;
    }
}
