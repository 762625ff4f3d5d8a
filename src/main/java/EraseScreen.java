/*
 * Confirmation menu that is built fresh on each enter and dropped on exit. Choosing YES (id 1)
 * resets the saved mode settings and saves the prefs, and either choice returns to the previous
 * screen.
 */
import javax.microedition.lcdui.Graphics;

public final class EraseScreen extends BaseScreen {
    public StyledMenu menu;

    public final void enter(Object obj)
    {
		menu = new StyledMenu("basic", "ERASE RECORDS?");
		menu.add(new MenuItem(0, "NO"));
		menu.add(new MenuItem(1, "YES"));
        menu.layout();
    }

    public final void exit() {
		menu = null;
    }

    public final void paint(Graphics g, boolean fade) {
		menu.paint(g);
    }

    public final boolean keyPressed(int keyCode) {

		// Let the menu handle the key first
		if (menu.handleKey(keyCode)) {
            bluelava.repaint2();
			return true;
		}
		    
        // Reached only for keys the menu did not consume. Codes 5 and 22 confirm, and any other
        // code does nothing.
        switch (keyCode) {
        case 5:
        case 22:
			switch (menu.selected()) {
			case 1:
				bluelava.settings.resetMode();
				bluelava.savePrefs();
				break;
			}
			bluelava.goBack();
			break;
        }
        return true;
    }
}
