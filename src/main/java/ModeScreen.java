/*
 * Game-mode picker whose item ids 0 to 2 are the values stored in TetrisScreen.mode, and the menu
 * opens on the current mode. Confirming a mode saves the prefs and returns, except in demo mode,
 * where any item but the first opens the "unavail" screen instead.
 */
import javax.microedition.lcdui.Graphics;

public final class ModeScreen extends BaseScreen {
    public StyledMenu menu;

	public final void enter(Object obj)
	{
		// active stays false until a mode is confirmed with code 5 or 22.
		active = false;

        menu = new StyledMenu("basic", "PICK GAME");
        MenuItem marathon = new MenuItem(0, "MARATHON");
        marathon.addLine("HOW LONG");
        marathon.addLine("CAN YOU");
        marathon.addLine("SURVIVE");
        menu.add(marathon);

        MenuItem ultra = new MenuItem(1, "ULTRA");
        ultra.addLine("HIGHEST");
        ultra.addLine("SCORE IN");
        ultra.addLine("3 MINUTES");
        menu.add(ultra);

        MenuItem forty = new MenuItem(2, "40 LINES");
        forty.addLine("RACE TO");
        forty.addLine("CLEAR FORTY");
        forty.addLine("LINES");
        menu.add(forty);

        menu.layout();
        menu.setSelected(TetrisScreen.mode);
    }

    public final void exit() {
		menu = null;
    }

    public final void paint(Graphics g, boolean fade) {
		menu.paint(g);
    }

    public final boolean keyPressed(int keyCode) {
		if (menu.handleKey(keyCode)) {
			bluelava.repaint2();
			return true;
		}

        if (keyCode == 5 ||
		    keyCode == 22) {
            // Only the first mode is playable in the demo
            if (bluelava.demoMode && menu.selected() > 0) {
                bluelava.show( "unavail", null );
            }
			else {
                // The menu ids 0 to 2 fit in a byte.
                TetrisScreen.mode = (byte)menu.selected();
                bluelava.savePrefs();
                active = true;
                bluelava.goBack();
			}
		}
        return true;
    }
}
