import com.sprintpcs.util.SystemEventListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Key events collect into bit masks that updateFrame applies once per frame.
 */
public class GameCanvas extends Canvas implements Runnable, SystemEventListener {

	private Display display;
	private BasicScreen currentScreen = null; // current screen
	private String lastLeftLabel = null, lastRightLabel = null;
	private int pressedKeys, releasedKeys;

	private int nextScreenId, nextScreenParam;
	private boolean transitioning = false;
	public boolean running = false;

	private String leftLabel, rightLabel;
	public static int transitionAlpha = -1;
	public boolean suspended = false;
	private String defaultLeftLabel = null, defaultRightLabel = null;

	public GameCanvas() {
		try {
			SystemData.gameFont = new GameFont();
			this.display = Display.getDisplay(SystemData.combineDemo);

			// Only queues the title screen. The first frame of run() creates it.
			setNextScreen(0, 0);

			this.display.setCurrent(this);

			com.sprintpcs.util.System.addSystemListener(this);
			String mode = com.sprintpcs.util.System.getSystemState("sprint.device.formfactor");
			if (mode.equals("OPEN")) {
				SystemData.wideScreen = true ;
			}
			this.setFullScreenMode(true);
		} catch (Exception e) {
		} catch (Error e) {
		}
	} // constructor()

	public synchronized void keyPressed(int keyCode) {
		// Input is ignored while transitionAlpha is between 0 and 100.
		if (0 <= transitionAlpha && transitionAlpha <= 100) return;
		
		// Only key code -22 meets this test, and it is dropped.
		if (0 != keyCode && (-22 == keyCode || 0 == keyCode)) {
			return;
		}
		
		// On the wide screen, digits 2, 4, 6 and 8 are ignored entirely.
		if (SystemData.wideScreen)
		{
			switch(keyCode)
			{
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM6:
				case Canvas.KEY_NUM8:
					return;
			}
		}
		
		// Every key held before this press is released on the next frame, so only the newest key
		// stays held.
		releaseHeldKeys();

		// Reroutes the labelled soft key as a virtual press and release, one tap per frame. The
		// nested calls reenter this object's lock.
		if (keyCode == -6 && leftLabel != null) { // left soft key
			// send it as the virtual left soft key
			this.keyPressed(10000001);
			this.keyReleased(10000001);
			return;
		}

		if (keyCode == -7 && rightLabel != null) { // right soft key
			// send it as the virtual right soft key
			this.keyPressed(10000002);
			this.keyReleased(10000002);
			return;
		}

		int key = -1;

		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception ex) {
			// dummy catch
		} // try

		// Game actions map first. The keyCode switch below overrides them, so a digit's own bit
		// wins over its game action.
		switch (gameAction) {
		case Canvas.FIRE:
			key = 1048576;
			break;
		case Canvas.UP:
			key = 1;
			break;
		case Canvas.DOWN:
			key = 2;
			break;
		case Canvas.LEFT:
			key = 4;
			break;
		case Canvas.RIGHT:
			key = 8;
			break;
		default:
			break;
		}

		switch (keyCode) {
		case Canvas.KEY_NUM1:
			key = 512;
			break;
		case Canvas.KEY_NUM2:
			key = 1024;
			break;
		case Canvas.KEY_NUM3:
			key = 2048;
			break;
		case Canvas.KEY_NUM4:
			key = 4096;
			break;
		case Canvas.KEY_NUM5:
			key = 8192;
			break;
		case Canvas.KEY_NUM6:
			key = 16384;
			break;
		case Canvas.KEY_NUM7:
			key = 32768;
			break;
		case Canvas.KEY_NUM8:
			key = 65536;
			break;
		case Canvas.KEY_NUM9:
			key = 131072;
			break;
		case 97:
			key = 262144;
			break;
		case 108:
		case 35:
			key = 524288;
			break;
		case 42:
			key = 262144;
			break;
		case 48:
			key = 256;
			break;
		case 10000001:
			key = 32;
			break;
		case 10000002:
			key = 64;
			break;
		default:
			break;
		} // switch()

		// -1 means the code is unmapped, so nothing is recorded.
		if (key >= 0) {
			this.pressedKeys |= key;
		} // if()
	} // keyPressed()

	public synchronized void keyReleased(int keyCode) {
		if (0 <= transitionAlpha && transitionAlpha <= 100) return;
		
		if (0 != keyCode && (-22 == keyCode || 0 == keyCode)) {
			return;
		}
		int key = -1;

		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception ex) {
			// dummy catch
		} // try

		switch (gameAction) {
		case Canvas.FIRE:
			key = 1048576;
			break;
		case Canvas.UP:
			key = 1;
			break;
		case Canvas.DOWN:
			key = 2;
			break;
		case Canvas.LEFT:
			key = 4;
			break;
		case Canvas.RIGHT:
			key = 8;
			break;
		default:
			break;
		}

		// Bits here must match those keyPressed sets for the same code, or a held bit is never
		// cleared.
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			key = 512;
			break;
		case Canvas.KEY_NUM2:
			key = 1024;
			break;
		case Canvas.KEY_NUM3:
			key = 2048;
			break;
		case Canvas.KEY_NUM4:
			key = 4096;
			break;
		case Canvas.KEY_NUM5:
			key = 8192;
			break;
		case Canvas.KEY_NUM6:
			key = 16384;
			break;
		case Canvas.KEY_NUM7:
			key = 32768;
			break;
		case Canvas.KEY_NUM8:
			key = 65536;
			break;
		case Canvas.KEY_NUM9:
			key = 131072;
			break;
		case 97:
			key = 262144;
			break;
		case 108:
		case 35:
			key = 524288;
			break;
		case 42:
			key = 262144;
			break;
		case 48:
			key = 256;
			break;
		case 10000001:
			key = 32;
			break;
		case 10000002:
			key = 64;
			break;
		default:
			break;
		} // switch()

		if (key >= 0) {
			this.releasedKeys |= key;
		} // if()
	} // keyReleased()

	private void releaseHeldKeys() {
		// Mark every key that is currently held as released
		for (int i = 0; i < 32; i++) {
			if ((SystemData.heldKeys & (1 << i)) != 0) {
				releasedKeys |= (1 << i);
			} // if()
		} // for i()
	} // releaseHeldKeys()

	/**
	 * Frame budget is 70 ms. With 20 ms of work it sleeps 50 ms, and during a transition it sleeps
	 * 250 ms. It loops until running becomes true.
	 */
	public void run() {
		while (!running) {
			long lStartTime = System.currentTimeMillis();

			updateFrame();
			this.repaint();
			this.serviceRepaints();
			int lCostTime = (int) (System.currentTimeMillis() - lStartTime);
			long timeout = 70 - lCostTime;
			System.gc();

			if (timeout > 0) {
				try {
					if (transitionAlpha >= 0)
						Thread.sleep(250);
					else
						Thread.sleep(timeout);
				} catch (Exception e) {
				}
			} // if()
			// Frame time is fixed at 70 rather than measured.
			SystemData.frameTime = 70;
		} // while()
		try {
			Thread.currentThread().join();
		} catch (Exception ex) {

		} // try
	} // run()

	/**
	 * A pending switch takes the whole frame. Keys stay queued, though switchScreen clears heldKeys.
	 */
	private void updateFrame() {
		try {
			// Something to do?
			if (nextScreenId >= 0 && !transitioning) {
				switchScreen();
			} else {
				// Set keys state, under the key handlers' lock so that no key event falls between
				// the read and the reset
				synchronized (this) {
					SystemData.pressedKeys = pressedKeys;
					// Presses apply before releases, so a press and release in one frame leaves the
					// bit clear in heldKeys but still set in pressedKeys.
					SystemData.heldKeys |= pressedKeys;
					SystemData.heldKeys &= ~releasedKeys;
					pressedKeys = 0;
					releasedKeys = 0;
				}

				// Keys are still merged, but the screen is not updated.
				if (SystemData.paused)
					return;

				// Skip the update after an overlong frame
				if (SystemData.frameTime >= 500)
					return;

				// Nothing to update without a screen or during a transition
				if ((currentScreen == null) || (transitionAlpha >= 0))
					return;

				currentScreen.update();
			} // if()
		} catch (Exception ex) {

		} // try
	} // updateFrame()

	public void onEvent(int command) {
	}

	public void paint(Graphics g) {
		try {
			// Resetting here ends any transition at the next paint, which re-enables input.
			transitionAlpha = -1;
			if (currentScreen != null && transitionAlpha < 0) {
				try {
					currentScreen.render(g);
					drawSoftLabels(g);
				} catch (Exception e) {
					g.setColor(0);
					g.fillRect(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166:210);
				} // try
			}
		} catch (Exception ex) {

		} // try
	} // paint()

	public boolean hasSoftLabels() {
		if (leftLabel == null && rightLabel == null)
			return false;
		else
			return true;
	} // hasSoftLabels()

	public void restoreSoftLabels() {
		setSoftLabels(defaultLeftLabel, defaultRightLabel);
	} // restoreSoftLabels()

	public void clearSoftLabels() {
		leftLabel = null;
		rightLabel = null;
	} // clearSoftLabels()

	public void setSoftLabels(String leftLabel, String rightLabel) {
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;

	} // setSoftLabels()

	/**
	 * Shares a lock with the key handlers. The switch happens on the next updateFrame.
	 */
	public synchronized void setNextScreen(int screenId, int nParam) {
		this.nextScreenId = screenId;
		this.nextScreenParam = nParam;

	} // setNextScreen()

	/**
	 * The old screen is dropped and collected before the next is built, so the two never coexist.
	 * If construction fails, currentScreen stays null, and update and paint skip it.
	 */
	private void switchScreen() {
		// Reset key state and soft labels
		SystemData.pressedKeys = 0;
		SystemData.heldKeys = 0;
		clearSoftLabels();

		// Free memory used by the current screen
		currentScreen = null;
		System.gc();

		// Create the next screen
		try {
			switch (nextScreenId) {
			case 0:
				currentScreen = new TitleScreen(this, nextScreenParam);
				break;
			case 1:
				currentScreen = new GameScreen(this, nextScreenParam);
				break;
			} // switch()
		} catch (Exception ex) {

		} catch (Error err) {
			System.gc();
		} // try

		// -1 means no switch is pending.
		nextScreenId = -1;
		// Reset screen parameter
		nextScreenParam = 0;

		// Allow changing screen
		transitioning = false;
	} // switchScreen()

	public void hideScreen() {
		try {
			currentScreen.hide();
		} catch (Exception e) {
		}
	} // hideScreen()

	public void showScreen() {
		try {
			currentScreen.show();
			this.repaint();
			this.serviceRepaints();
		} catch (Exception e) {
		}
	} // showScreen()

	/**
	 * Draws in the strip below the play area, from y 210 (166 on the wide screen) to the canvas
	 * bottom.
	 */
	private final void drawSoftLabels(Graphics g) {
		// Restrict drawing to the soft label area
		g.setClip(0, SystemData.wideScreen ? 166 : 210, SystemData.wideScreen ? 220 : 176,
				getHeight() - (SystemData.wideScreen ? 166 : 210));

		// Clear previous soft label text
		g.setColor(0x00FFFFFF);
		g.fillRect(0, SystemData.wideScreen ? 166 : 210, SystemData.wideScreen ? 220 : 176,
				getHeight() - (SystemData.wideScreen ? 166 : 210));

		g.setColor(0x00000000);

		// Use a small font size
		g.setFont(Font.getFont(0, 0, 8));

		String leftLabel = this.leftLabel;
		String rightLabel = this.rightLabel;

		// Fill the soft label area with black
		g.fillRect(0, SystemData.wideScreen ? 166 : 210, SystemData.wideScreen ? 220 : 176,
				getHeight() - (SystemData.wideScreen ? 166 : 210));
		if (leftLabel != null) {
			// Soft label text is left aligned with a border
			GameFont.drawString(0, leftLabel, g, 2, (SystemData.wideScreen ? 166 : 210) + 2, Graphics.TOP
					| Graphics.LEFT);
		} // if()

		if (rightLabel != null) {
			// Soft label text is right aligned with a border
			GameFont.drawString(0, rightLabel, g, (SystemData.wideScreen ? 220 : 176) - 2, (SystemData.wideScreen ? 166
					: 210) + 2, Graphics.TOP | Graphics.RIGHT);
		} // if()

		// Restore clip for further rendering
		g.setClip(0, 0, SystemData.wideScreen ? 220 : 176,  SystemData.wideScreen ? 166 : 210);
	} // drawSoftLabels()

	/**
	 * Each form factor change toggles wideScreen and relays out the current screen.
	 */
	public void systemEvent(String key, String state) {
		if (key.equals("sprint.device.formfactor")) {
			if (state.equals("OPEN")) {
				SystemData.wideScreen = true;
				currentScreen.relayout();
			}
			if (state.equals("CLOSED")) {
				SystemData.wideScreen = false;
				currentScreen.relayout();
			}
		}
	}

} // class GameCanvas()
