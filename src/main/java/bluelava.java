import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The apps entry point
 */
public class bluelava extends MIDlet {

    //--- engine variables

	public static int screenWidth, screenHeight;
	public static boolean demoMode = false;

	/** reference to the midlet. */
	public static MIDlet midlet;

	/** reference to the midlet instance */
	public static bluelava instance;

	/** the application settings */
	public static GameBootstrap settings;

	/** reference to the canvas. */
	public static GameCanvas canvas;

	/** holds references to the registered screens. */
	public static Hashtable screensByName;

	/** holds references to the screens currently in use onscreen. */
	public static Vector screenStack;

	/** a timer that fires every 200 ms. */
	public static Timer timer;

	/** how many objects needing timer events are there. */
	public static int timerUsers;

	/** the hidden gfx buffer */
	public static Image backBuffer;

	/** whether the app is currently paused */
	public boolean paused = false;

	/** set once the screens have been laid out again after a size change; the title menu reads it */
	public static boolean layoutRefreshed;

	/**
	 * Lays out the screens again after the canvas size has changed.
	 */
	public static final void relayoutScreens() {
		// Keep these offsets in step with the GameCanvas constructor. On a 176x208 canvas this
		// gives screenWidth 174 and screenHeight 193, which is the row the softkey labels are
		// drawn on.
		screenWidth = getScreenWidth() - 2;
		screenHeight = getScreenHeight() - 15;

		// Index 0 of screenStack is always the active (top) screen, because every push inserts at
		// 0. The title is compared by reference with the string given to registerScreen().
		if (screenStack != null && screenStack.size() > 0 && ((BaseScreen) screenStack.firstElement()).title == "demoover") {
			// only the demo-over screen needs to be rebuilt
			BaseScreen screen = (BaseScreen) screenStack.firstElement();
			if (screen != null) {
				screen.enter(null);
				screen.pause();
				repaint2();
				if (screen.active) {
					screen.drawOverlay(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
				}
				screen.resume();
			}
		} else {
			// This re-enters every screen except the last (bottom) one in the stack. With a single
			// screen the loop body never runs.
			for (int loop = 0; loop < screenStack.size() - 1; loop++) {
				BaseScreen screen = (BaseScreen) screenStack.elementAt(loop);
				if (screen != null) {
					// enter(null) resets each screen's state, and pause/drawOverlay/resume repeats
					// the order show() uses, so covering screens repaint their overlay into
					// backBuffer.
					screen.enter(null);
					screen.pause();
					repaint2();
					if (screen.active) {
						screen.drawOverlay(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
					}
					screen.resume();
				}
			}
			// A screen alone on the stack is not entered again (it may hold a game result), but its
			// overlay is drawn again for the new size.
			if (screenStack.size() == 1 && ((BaseScreen) screenStack.firstElement()).active) {
				((BaseScreen) screenStack.firstElement()).drawOverlay(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
			}
			// This is set only on this branch; the demo-over branch leaves it untouched.
			layoutRefreshed = true;
		}

		// redraw
		requestRepaint();
	}

	/**
	 * Creates a singleton game object.
	 */
	public bluelava() {
		// midlet and instance are the same object. exitApp() uses midlet and openUrl() uses
		// instance.
		midlet = this;
		instance = this;
		timerUsers = 0;

		screensByName = new Hashtable();
		// Vector index 0 is the top of the stack; see show(), replace() and reset().
		screenStack = new Vector();

		// init this here - must be init'd before we show any loading screens
		settings = new GameBootstrap();
		Config.init();

		// getAppProperty() returns null when "Demo" is not in the descriptor. The equals() call
		// then throws and demoMode stays false.
		try {
			// get the app property that tells us whether or not this is in demo mode
			demoMode = midlet.getAppProperty("Demo").equals("true");
		} catch (Exception e) {
		}
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public final void startApp() throws MIDletStateChangeException {
		// exited via pausing and resuming?
		if (paused) {
			// yes, the canvas was hidden while the highlight was running
			if (pendingPause) {
				// go back to the main menu
				pendingPause = false;
				// pendingPause is set by GameCanvas.hideNotify() while the highlight runs. Such a
				// resume always restarts at the main menu.
				paused = false;
				reset("mainmenu", null);
				return;

			} else {
				BaseScreen mainmenu = (BaseScreen) screensByName.get("mainmenu");
				// resume and the active screen was the main menu?
				if (mainmenu == screenStack.firstElement()) {
					paused = false;
					reset("mainmenu", null);
				} else {
					// resume showing the previous screen
					resume();
				}
				// Returning here keeps the canvas and back buffer created on first launch, so they
				// survive a pause.
				return;
			}
		}

		// set us as the current canvas
		Display display = Display.getDisplay(this);
		// This runs only on the first startApp(), while paused is still false.
		canvas = new GameCanvas();
		display.setCurrent(canvas);

		// create the fixed-size back buffer
		backBuffer = Image.createImage(220, 220);

		// show the logo
		settings.showLogo();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public final void pauseApp() {
		// Repeated pause calls are ignored until resume() clears the flag.
		if (paused) {
			return;
		}
		paused = true;
		try {
			// get the active screen
			BaseScreen screen = (BaseScreen) screenStack.firstElement();
			screen.show();
		} catch (NoSuchElementException e) {
		}
	}

	/**
	 * resume() is not a MIDlet lifecycle method; startApp() calls it. Clearing paused lets the
	 * next pauseApp() run again.
	 */
	public final void resume() {
		if (!paused) {
			return;
		}
		paused = false;
		try {
			// get the active screen
			BaseScreen screen = (BaseScreen) screenStack.firstElement();
			screen.hide();

			// redraw
			requestRepaint();
		} catch (NoSuchElementException e) {
		}
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public static final BaseScreen currentScreen() {
		BaseScreen screen;
		try {
			// get the active screen
			screen = (BaseScreen) screenStack.firstElement();
		} catch (NoSuchElementException e) {
			// paint() relies on null here to fall back to drawing backBuffer and the highlight.
			return null;
		}
		return screen;
	}

	public static final boolean isCurrent(String title) {
		// Returns false for an empty stack or an unregistered title.
		try {
			// get the active screen
			if (screensByName.get(title) == screenStack.firstElement()) {
				return true;
			}
		} catch (NoSuchElementException e) {
		}
		return false;
	}

	/**
	 * Registers the specified screen so that we can show it later by name.
	 * @param screen the screen to register.
	 * @param title the screen's title
	 */
	public final static void registerScreen(BaseScreen screen, String title) {
		// Hashtable rejects a null title or screen. Registering a title again replaces the earlier
		// screen.
		screensByName.put(title, screen);
		screen.title = title;
	}

	/**
	 * Shows the specified screen
	 * @param title the screen's title
	 * @param parameter the parameter to send to the screen's enter() method
	 */
	public final synchronized static void show(String title, Object parameter) {
		// Unlike replace() and reset(), this ends with repaint2() and not requestRepaint(), so
		// paint() draws only the new top screen.
		try {
			// get the active screen
			BaseScreen active = (BaseScreen) screenStack.firstElement();
			// The old top gets refresh() but stays on the stack. Any exception here, including an
			// empty stack, is swallowed.
			active.refresh();
		} catch (Exception e) {
		}

		// find the next screen
		BaseScreen screen = (BaseScreen) screensByName.get(title);

		// and show it if it is valid
		if (screen != null) {
			// show it
			screen.enter(parameter);
			// For an unregistered title nothing below runs, but the old top has already had
			// refresh().
			screen.pause();
			// Inserting at 0 makes this the active screen for currentScreen(), key handling and
			// the timer.
			screenStack.insertElementAt(screen, 0);
			if (screen.active) {
				screen.drawOverlay(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
			}
			screen.resume();

			// redraw
			repaint2();
		}
	}

	public final synchronized static void goBack() {
		try {
			// get the active screen
			BaseScreen active = (BaseScreen) screenStack.firstElement();
			active.refresh();
			// If the removed screen covered the display, backBuffer still holds its overlay, so it
			// is rebuilt below.
			boolean wasActive = active.active;
			screenStack.removeElement(active);
			active.exit();

			// With only one screen this throws, and the exception is caught. The stack is left
			// empty and nothing is resumed.
			active = (BaseScreen) screenStack.firstElement();
			active.pause();

			// update the active overlay
			if (wasActive) {
				// Only the topmost covering screen redraws its overlay.
				for (int loop = 0; loop < screenStack.size(); loop++) {
					BaseScreen screen = (BaseScreen) screenStack.elementAt(loop);
					if (screen.active) {
						screen.drawOverlay(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
						break;
					}
				}
			}

			active.resume();

			// redraw
			requestRepaint();
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces the active screen with the specified one.
	 * @param title the screen's title
	 * @param parameter the parameter to send to the screen's enter() method
	 */
	public final synchronized static void replace(String title, Object parameter) {
		try {
			// get the active screen
			BaseScreen screen = (BaseScreen) screenStack.firstElement();
			screen.refresh();
			screenStack.removeElement(screen);
			screen.exit();
		} catch (Exception e) {
		}

		// find the next screen
		BaseScreen screen = (BaseScreen) screensByName.get(title);

		// and show it if it is valid
		if (screen != null) {
			// show it
			screen.enter(parameter);
			screen.pause();
			screenStack.insertElementAt(screen, 0);
			if (screen.active) {
				screen.drawOverlay(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
			}
			screen.resume();

			// redraw
			requestRepaint();
		}
	}

	/**
	 * Pops ALL screens off the stack and shows the specified one.
	 * @param title the screen's title
	 * @param parameter the parameter to send to the screen's enter() method
	 */
	public final synchronized static void reset(String title, Object parameter) {
		try {
			// Every screen gets refresh() and exit() in top-to-bottom order. An exception stops
			// the popping, but the new screen is still pushed.
			while (screenStack.size() > 0) {
				// get the active screen
				BaseScreen screen = (BaseScreen) screenStack.firstElement();
				screen.refresh();
				screenStack.removeElement(screen);
				screen.exit();
			}
		} catch (Exception e) {
		}

		// find the next screen
		BaseScreen screen = (BaseScreen) screensByName.get(title);

		// and show it if it is valid
		if (screen != null) {
			// show it
			screen.enter(parameter);
			screen.pause();
			screenStack.insertElementAt(screen, 0);
			if (screen.active) {
				screen.drawOverlay(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
			}
			screen.resume();

			// redraw
			requestRepaint();
		}
	}

	/**
	 * Enables the app timer.
	 */
	public static final void startTimer() {
		// This is a reference count: only the first user creates the Timer. Each startTimer()
		// needs one matching stopTimer().
		if (timerUsers == 0) {
			timer = new Timer();
			// The first run is after 200 ms, then every 200 ms. Each run calls onTimer() on
			// screens from the top down and stops at the first that returns true.
			timer.schedule(new TimerTask() {
					public final void run() {
						if (timerUsers > 0) {
							for (int loop = 0; loop < screenStack.size(); loop++) {
								BaseScreen screen = (BaseScreen) screenStack.elementAt(loop);
								if (screen.onTimer()) {
									return;
								}
							}
						}
					}
				}, 200, 200);
		}
		++timerUsers;
	}

	/**
	 * Disables the app timer.
	 */
	public final static void stopTimer() {
		// Extra stop calls at a count of 0 are ignored. The timer is cancelled when the last user
		// leaves.
		if (timerUsers > 0) {
			--timerUsers;
			if (timerUsers <= 0) {
				timerUsers = 0;
				timer.cancel();
				timer = null;
			}
		}
	}

	/**
	 * Quits the game.
	 */
	public final static void exitApp() {
		// destroyApp() does nothing, so this is the only place settings are saved on exit.
		savePrefs();
		midlet.notifyDestroyed();
	}

	//--- program-specific engine stuff

	/**
	 * Turns a keycode into actions
	 * @param keyCode the keycode to convert to an action
	 * @return the equivalent action code
	 */
	public final static int toAction(int keyCode) {
		// these are extra keys
		switch (keyCode) {
			// soft keys
			case -23:
				return 25;
			// -7 gives 24 and -6 gives 23, the actions the screens tie to their right and left
			// softkey labels.
			case -7:
				return 24;
			case -6:
				return 23;

			case '#':
				return 21;
			case '*':
				return 20;

			// Digits map to 10 plus the digit, e.g. '7' gives 17.
			case '0':
				return 10;
			case '1':
				return 11;
			case '2':
				return 12;
			case '3':
				return 13;
			case '4':
				return 14;
			case '5':
				return 15;
			case '6':
				return 16;
			case '7':
				return 17;
			case '8':
				return 18;
			case '9':
				return 19;

			case 'c':
				return 26;
			case 'd':
				return 27;
			case 'f':
				return 31;
			case 'h':
				return 30;
			case 'i':
				return 28;
			case 'j':
				return 29;
			case 's':
				return 32;
			case 'w':
				return 33;
			case 'x':
				return 34;
			case 'z':
				return 35;
		}

		// now the rest of them
		switch (canvas.getGameAction(keyCode)) {
			// Because the switch above returns first, '2', '4', '5', '6' and '8' give digit
			// actions and never reach these game actions.
			case Canvas.UP:
				return 1;
			case Canvas.LEFT:
				return 3;
			case Canvas.RIGHT:
				return 4;
			case Canvas.DOWN:
				return 2;
			case Canvas.FIRE:
				return 5;
		}

		// 0 means no action; both key handlers drop it.
		return 0;
	}

	//--- miscellaneous display stuff

	/**
	 * Immediately repaints the canvas and waits for the repaint to finish.
	 */
	public static final void repaint2() {
		// serviceRepaints() blocks until paint() has returned.
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Marks the whole screen stack for redrawing, then repaints immediately.
	 */
	public final static void requestRepaint() {
		// The flag makes the next paint() redraw from the topmost covering screen up to the top,
		// not just the top screen.
		canvas.repaintPending = true;
		repaint2();
	}

	/**
	 * Returns the usable width of the canvas.
	 */
	public final static int getScreenWidth() {
		return canvas.getWidth();
	}

	/**
	 * Returns the usable height of the canvas.
	 */
	public final static int getScreenHeight() {
		return canvas.getHeight();
	}

	/**
	 * Reads back the application settings from persistent storage,
	 * resetting them if that fails.
	 */
	public final static void loadPrefs() {
		RecordStore prefs = null;
		try {
			// open the store
			prefs = RecordStore.openRecordStore("prefs", true);

			// get the bytes
			byte[] buffer = null;
			// Only record 1 is used. On a fresh store it does not exist yet, so this throws and
			// the catch resets the settings.
			buffer = prefs.getRecord(1);

			// make an array reader
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);
			settings.readState(dis);
			dis.close();

			// close the store
			prefs.closeRecordStore();
		} catch(Exception e) {
			settings.resetAll();
			// the store is closed also when record 1 is missing or short
			try {
				prefs.closeRecordStore();
			} catch(Exception e2) {
			}
		}
	}

	/**
	 * Saves the application settings to persistent storage
	 */
	public final static void savePrefs() {
		try {
			// set up bytesarrays of savegame data to be saved
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// write things
			settings.writeState(dos);
			dos.close();

			// get the bytes that were just written
			byte[] prefsBuffer = baos.toByteArray();
			baos.close();

			// open up the store
			RecordStore rstore = RecordStore.openRecordStore("prefs", true);

			// now save everything
			try {
				// On the first save record 1 is missing. In a new store, addRecord() then creates
				// it with ID 1, the first ID RMS assigns.
				rstore.setRecord(1, prefsBuffer, 0, prefsBuffer.length);
			} catch(InvalidRecordIDException e) {
				rstore.addRecord(prefsBuffer, 0, prefsBuffer.length);
			}

			// close the store
			rstore.closeRecordStore();
		}
		catch(Exception e) {
		}
	}

	//--- highlight rect stuff

	/** which square of the highlight is currently active. */
	public static int highlightIndex;

	/** how wide the highlight rects are on the screen. */
	public static int highlightWidth;

	/** the top left coordinate of the highlight. */
	public static int highlightX, highlightY;

	/** the direction of the highlight as it is "firing". */
	public static int highlightDelta;

	/** whether or not the highlight is currently active. */
	public static boolean highlightActive;

	/** set when the canvas was hidden while the highlight was active */
	public static boolean pendingPause;

	/**
	 * Starts the highlight rectangle firing across the bottom of the screen.
	 */
	public final static void startHighlight() {
		// The bar has 8 squares. On a 176x208 canvas: width (176-4)/8 = 21, bar 168 wide, x
		// (176-168)/2 = 4, y 202.
		highlightActive = true;
		highlightIndex = 0;
		highlightDelta = 1;
		highlightWidth = ((bluelava.getScreenWidth() - 4) / 8);
		highlightX = (bluelava.getScreenWidth() - (highlightWidth * 8)) / 2;
		highlightY = bluelava.getScreenHeight() - 6;
	}

	/**
	 * Stops the highlight rectangle firing across the screen.
	 */
	public final static void stopHighlight() {
		highlightActive = false;
	}

	/**
	 * Tells the highlight rect to move to the next square.
	 */
	public final static void advanceHighlight() {
		// The repaint happens before the step, so the frame shown uses the previous index.
		repaint2();

		// set the index of the box
		highlightIndex += highlightDelta;

		// if we've hit the right end, bounce back
		if (highlightIndex >= 8) {
			// The index bounces 0..7, 6..0, 1..7, and so on, never repeating an end square.
			highlightIndex = 6;
			highlightDelta = -1;
		}

		// if we've hit the left end, bounce back
		if (highlightIndex < 0) {
			highlightIndex = 1;
			highlightDelta = 1;
		}
	}

	public final static void drawHighlight(Graphics g) {
		// if the highlight is active
		if (highlightActive) {
			g.setColor(64, 64, 128);
			// This is the 3-pixel track across all 8 squares; the lit square is drawn over it.
			g.fillRect(highlightX, highlightY, highlightWidth * 8, 3);
			g.setColor(192, 192, 255);
			g.fillRect(highlightX + (highlightIndex * highlightWidth), highlightY, highlightWidth, 3);
		}
	}

	//-- internet launchpad

	/**
	 * Returns true if calling platformRequest() is supported on this device.
	 * @return always true.
	 */
	public static final boolean isPlatformRequestSupported() {
		return true;
	}

	/**
	 * Opens the URL in a web browser and quits.
	 * @param url the url to launch to
	 */
	public final static void openUrl(String url) {
		try {
			// open the url link
			instance.platformRequest(url);
			// The app quits after any return from platformRequest(). If it throws, the app keeps
			// running.
			exitApp();

		} catch(ConnectionNotFoundException e) {
		} catch(Exception e) {
		}
	}

	//--- the main drawing panel for this midlet

	static final class GameCanvas extends Canvas implements Runnable {

		/** holds whether a repaint was requested. */
	    public boolean repaintPending;

		/** set when the pause menu opens. */
	    public boolean menuOpen;

		public GameCanvas() {
			// put us into fullscreen
			setFullScreenMode(true);

			// These are the same offsets as relayoutScreens(): 2 pixels off the width, 15 off the height.
			bluelava.screenWidth = getWidth() - 2;
			bluelava.screenHeight = getHeight() - 15;
		}

	    /** Redraws the screen. */
	    public final void paint(Graphics g) {
			try {
				// if a repaint was requested
				if (repaintPending) {
					repaintPending = false;

					// find the first drawable
					int index = 0;
					// This stops at the first covering screen from the top, or at the last index
					// if none covers.
					for (index = 0; index < screenStack.size() - 1; index++) {
						// find one that draws the whole screen
						BaseScreen screen = (BaseScreen) screenStack.elementAt(index);
						if (screen.active) {
							break;
						}
					}

					// draw them from back to front
					for (int loop = index; loop >= 0; loop--) {
						// paint them all again
						BaseScreen screen = (BaseScreen) screenStack.elementAt(loop);
						screen.paint(g, true);
					}

				} else {
					// Without a pending request, only the active screen repaints, with all =
					// false.
					BaseScreen screen = currentScreen();
					if (screen != null) {
						screen.paint(g, false);
					} else {
						g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
						drawHighlight(g);
					}
				}

			} catch (Exception e) {
			}
	    }

		public final void showNotify() {
		}

		public final void hideNotify() {
			// if the highlight is active, go back to the main menu on resume
			if (bluelava.highlightActive) {
				// startApp() reads this to return to the main menu instead of the hidden screen.
				pendingPause = true;
			}
		}

		public final void sizeChanged(int w, int h) {
			// make a new thread to handle a fast return and waiting for canvas.paint() to finish
			Thread t = new Thread(this);
			t.start();
		}

		public final void run() {
			try
			{
				Thread.sleep(8);
				bluelava.relayoutScreens();
			} catch(InterruptedException ie) {
			}
		}

	    public final void keyPressed(int keyCode) {
			try {
				// convert the key code to an action code that this game can handle
				int action = bluelava.toAction(keyCode);

				// if the key code is a valid action
				if (action != 0) {
					// allow each screen a chance to process the action individually
					int length = screenStack.size();
					// Screens are offered the action from the top down until one returns true.
					// Every screen shown here returns true, so the top one takes it.
					for (int loop = 0; loop < length; loop++) {
						BaseScreen screen = (BaseScreen) screenStack.elementAt(loop);
						if (screen.keyPressed(action)) {
							break;
						}
					}
				}

			} catch (Exception e) {
			}
	    }

	    public final void keyReleased(int keyCode) {
			// if the key code is a valid action
			int action = bluelava.toAction(keyCode);
			if (action != 0) {
			   // ask each screen to consider it
				int length = screenStack.size();
				for (int loop = 0; loop < length; loop++) {
					BaseScreen screen = (BaseScreen) screenStack.elementAt(loop);
					if (screen.keyReleased(action)) {
						break;
					}
				}
			}
		}
	}
}
