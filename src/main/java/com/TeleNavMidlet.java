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
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// The MIDlet has no screen of its own, so it ends also when the request fails.
		notifyDestroyed();
	}
}
