/*
 * A MIDlet that shows nothing: on start it hands the platform an exit address, then ends itself at
 * once.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MApp extends MIDlet
{
	/**
	 * Empty because the app holds no resources to release.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}
	public void pauseApp() {}

	public void startApp() throws MIDletStateChangeException {
		com.sprintpcs.util.System.setExitURI("http://vendor.example/app/preload/download.ashx?t=1&m=LX260&c=1");
		// Called only after the exit address is set, so the address is in place before the app
		// ends.
		this.notifyDestroyed();
	}
}
