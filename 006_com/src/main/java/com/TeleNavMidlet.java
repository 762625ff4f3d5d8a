package com;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TeleNavMidlet extends MIDlet {
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {}
    protected void pauseApp() {}
    protected void startApp() throws MIDletStateChangeException {
        String url = getAppProperty("URL");
        // No URL property means nothing happens.
        if (url != null) launchURL(url);
    }
	private void launchURL(String url) {
		try {
			platformRequest (url);
			// Reached only when the request succeeds; on failure the MIDlet stays running.
			notifyDestroyed();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
