/*
 * Starts the application once: reads JAD properties to choose a configuration URL and build a
 * version string, then shows a ChannelCanvas after loading its image. showError puts up an error
 * alert with no timeout, whose exit command comes back to commandAction, which ends the MIDlet.
 */
package com.brivonix.satellite;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ChannelCanvas;

public class SatelliteMidlet extends MIDlet implements CommandListener {

	public static String configUrl;
	public static Display display;
	/**
	 * Cleared on the first startApp call so that resuming after a pause does not rebuild the
	 * canvas.
	 */
	private boolean started = true;
	public static String appVersion;

	public SatelliteMidlet() {
		display = Display.getDisplay(this);
	}

	public void startApp() {
		if (!started) {
			return;
		}
		started = false;

		// Get the config url
		String debug = getAppProperty("icc-debug");
		// Comparing from the literal copes with a missing property: null selects the regular URL.
		if ("1".equals(debug)) {
			configUrl = getAppProperty("icc-local-sns-conf-url");
		} else {
			configUrl = getAppProperty("icc-sns-conf-url");
		}

		getAppProperty("icc-sns-device-rez");

		// For example, versions "1.2" and "3" give "1.2.3".
		appVersion = new StringBuffer().append(getAppProperty("MIDlet-Version")).append(".").append(getAppProperty("MIDlet-Minor-Version")).toString();

		// Load the canvas, and display the canvas
		ChannelCanvas canvas = new ChannelCanvas(this);
		canvas.loadImage();
		display.setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public final void exit() {
		try {
			destroyApp(false);
			notifyDestroyed();
		} catch (Exception ex) {
		}
	}

	public static void showError(SatelliteMidlet midlet) {
		Alert errorAlert = new Alert(midlet.getAppProperty("icc-online-res-error"), midlet.getAppProperty("icc-online-res-error-msg"), null, AlertType.ERROR);
		// The alert stays on screen until the user chooses exit.
		errorAlert.setTimeout(Alert.FOREVER);
		errorAlert.addCommand(new Command(midlet.getAppProperty("icc-exit-string"), Command.EXIT, 1));
		errorAlert.setCommandListener(midlet);
		display.setCurrent(errorAlert);
	}

	public void commandAction(Command cmd, Displayable displayable) {
		if (Command.EXIT == cmd.getCommandType()) {
			exit();
		}
	}
}
