/*
 * Pause menu with RESUME, an optional SOUND item and END GAME, using ids 0, 1 and 2. enter marks
 * the canvas menu as open. refresh copies the sound value back into Config, where 0 means on.
 * RESUME clears TetrisScreen.keepPaused before going back, and END GAME opens the "endgameconfirm"
 * screen.
 */
import javax.microedition.lcdui.Graphics;

public final class PauseScreen extends BaseScreen {
    public StyledMenu menu;

	public final void enter(Object obj) {
        menu = new StyledMenu("basic", "PAUSED");
        MenuItem resume = new MenuItem(0, "RESUME");
        menu.add(resume);

		if (Config.isSoundAvailable()) {
			// Add Sound menu
            MenuItem soundItem = new MenuItem(1, "SOUND");
            soundItem.setChoices(3);
            // The item starts at 0 when sound is on and 1 when it is off.
            soundItem.value = Config.isSoundOn() ? 0 : 1;
			menu.add(soundItem);
		}

        MenuItem endGame = new MenuItem(2, "END GAME");
        menu.add(endGame);

        menu.layout();
        bluelava.canvas.menuOpen = true;
    }

	public final void refresh() {
		// Do they want sound on?
		if (Config.isSoundAvailable()) {
			Config.setSoundOn(menu.getValue(1) == 0);
		}
	}

    public final void exit() {
		menu = null;
    }

	public final void hide() {
        menu.hide();
	}

    public final void paint(Graphics g, boolean fade) {
		menu.paint(g);
    }

    public final boolean keyPressed(int keyCode) {
		if (menu.handleKey(keyCode)) {
			// Switching sound off takes effect at once
			if (menu.selected() == 1 && menu.getValue(1) == 1) {
				// Only codes 5, 22, 4 and 3 apply the change here. With other consumed keys the
				// menu value takes effect when refresh runs.
				if (keyCode == 5 ||
					keyCode == 22 ||
					keyCode == 4 ||
					keyCode == 3) {
					
					Config.setSoundOn(false);

					Config.playCue(2, 0);
				}
			}

			bluelava.repaint2();
			return true;
		}

		if (keyCode == 5 ||
		    keyCode == 22) {
			switch (menu.selected()) {
 			case 0: // Resume
                // Prefs are saved once goBack() has copied the menu values back.
                TetrisScreen.keepPaused = false;
                bluelava.goBack();
                bluelava.savePrefs();
                break;

			case 2: // End game
                bluelava.show("endgameconfirm", null);
				break;
			}
		}
		return true;
    }


	/** Always returns true */
    public final boolean onTimer() {
        return true;
    }
}
