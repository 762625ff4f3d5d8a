/*
 * Starts, pauses and resumes the game through shared SystemData fields, where the first start
 * builds the sound engine, loads the saved mode and starts the canvas thread, and later starts
 * only show the canvas again. Buy and more-games links are URLs read from the application
 * properties and passed to platformRequest.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The demo MIDlet: starts the canvas and its loop, pauses and resumes them, and hands the buy and
 * more-games pages to the phone's browser.
 */
public class CombineDemo extends MIDlet {
	/**
	 * Tells the first startApp from a resume after pauseApp.
	 */
	private boolean started = false;

	protected void startApp() {
		if (!started) {
			started = true;
			SystemData.combineDemo = this;
			SystemData.soundEngine = new SoundEngine();
			// Loaded before the canvas is built, so the first screen sees the saved mode and
			// level.
			SystemData.dataStorage.load();
			// must be set before any game screen: the sprite loader reports to it
			SystemData.gameCanvas = new GameCanvas();
			new Thread(SystemData.gameCanvas).start();
		} else {
			SystemData.paused = false;
			Display.getDisplay(this).setCurrent(SystemData.gameCanvas);
			SystemData.gameCanvas.showScreen();
		}
	} // startApp()

	protected void pauseApp() {
		if (SystemData.gameCanvas != null)
			SystemData.gameCanvas.hideScreen();
		SystemData.paused = true;
		if (SystemData.soundEngine != null) {
			SystemData.soundEngine.stopSound();
			SystemData.soundEngine.stopVibration();
		}
	} // pauseApp()

	/**
	 * Runs twice on exit (from notifyDestroyed and from the quit menu), so it only stops things.
	 */
	public void destroyApp(boolean unconditional) {
		if (SystemData.gameCanvas != null)
			SystemData.gameCanvas.running = true;
		if (SystemData.soundEngine != null)
			SystemData.soundEngine.stopSound();
	} // destroyApp()

	public void openDownloadPage(int variant) {
		// Variant 0 picks the first buy URL property; any other value picks the second.
		openUrl(getAppProperty(variant == 0 ? "MazeDemo-Buy-0-URL" : "MazeDemo-Buy-1-URL"));
	} // openDownloadPage()

	public void openMoreGames() {
		openUrl(getAppProperty("MazeDemo-More-URL"));
	} // openMoreGames()

	// a phone that must close the MIDlet first answers true
	private void openUrl(String url) {
		if (url == null)
			return;
		try {
			// When platformRequest returns true the MIDlet stops its canvas and sound and exits; a
			// missing property or unreachable URL does nothing.
			if (platformRequest(url)) {
				destroyApp(true);
				notifyDestroyed();
			}
		} catch (ConnectionNotFoundException e) {
		}
	} // openUrl()
} // class CombineDemo()
