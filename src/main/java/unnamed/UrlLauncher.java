/*
 * Opens a URL through the platform on a new thread, then ends the MIDlet; failures are printed and
 * the MIDlet keeps running.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class UrlLauncher implements Runnable {

	public String url;
	public MIDlet midlet;

	public UrlLauncher(MIDlet midlet) {
		this.midlet = midlet;
	}

	public final void run() {
		try {
			midlet.platformRequest(url);
			midlet.notifyDestroyed();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void launch(String url) {
		this.url = url;
		new Thread(this).start();
	}
}
