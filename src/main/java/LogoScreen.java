/*
 * Splash screen that loads the logo on enter, then counts timer ticks and after 25 of them
 * replaces itself with the "arcadedemo" screen. resume starts the timer that drives onTimer, and
 * refresh loads the preferences.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen extends BaseScreen {
	private int frames;

	public Image logo;

	public final void enter(Object obj)
	{
		active = true;
		frames = 0;

		try {
			logo = Image.createImage("/ealogo.png");
		}
		catch (Exception e) {
			return;
		}
	}

	public final void resume()
	{
		// Start the timer
		bluelava.startTimer();
	}

	public final void refresh()
	{
		// Load the preferences
		bluelava.loadPrefs();
	}

	/**
	 * Every key is swallowed, so the logo cannot be skipped.
	 */
	public final boolean keyPressed(int keyCode) {
		return true;
	}

	public final boolean onTimer() {      
		bluelava.repaint2();

		if (++frames >= 25) {
			// After 25 frames, switch to the arcade demo
			bluelava.replace( "arcadedemo", null );
			// The image is released once the screen has been replaced.
			logo = null;
		}
		return true;
	}

	public final void paint(Graphics g, boolean fade) {
		g.setColor(0);
		g.fillRect(0, 0, 220, 220);
		g.drawImage(logo, bluelava.getScreenWidth() / 2, bluelava.getScreenHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
	}
}
