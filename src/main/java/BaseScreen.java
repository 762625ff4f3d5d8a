import javax.microedition.lcdui.Graphics;

/**
 * Every hook is a no-op. By default keyPressed and keyReleased report the key as handled, and
 * onTimer returns false.
 */
public class BaseScreen {

	/** The screen's title */
	public String title;

	/** Is the screen active? */
	public boolean active;

    public void show() {
    }

	/** Initialize the screen with the given object */
	public void enter(Object obj) { }

	/** Event when the screen is paused */
	public void pause() { }

	/** Event when the screen is resumed */
	public void resume() { }

	public void hide() {
	}

	/** Refresh the screen */
	public void refresh() { }
	
	/** Event when the screen is exited */
    public void exit() { }

	/** Draw the overlay */
    public void drawOverlay(Graphics g, int frame, int maxFrames) { }

	/** Draw the screen */
	public void paint(Graphics g, boolean firstTime) { }

	/**
	 * Event that notifies that a key has been pressed
	 */
	public boolean keyPressed(int keyCode) { return true; }

	/**
	 * Event that notifies that a key has been released
	 */
	public boolean keyReleased(int keyCode) { return true; }

	/**
	 * Subclasses override this to return true.
	 */
	public boolean onTimer() { return false; }
}
