/*
 * Maps the MIDlet lifecycle onto the app controller. startApp builds the context only while
 * AppContext.instance is null, so a resumed start never creates a second one, and it always calls
 * ensureStarted. destroyApp tells the controller to terminate.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Start class of the IM client. The first start creates the controller and loads the settings
 * before the controller starts its threads; a later start only restarts the idle timer.
 */
public final class ImClientMidlet extends MIDlet {

    protected void startApp() {
        if (AppContext.instance == null) {
            AppContext ctx = new AppContext(Display.getDisplay(this), this);
            ctx.getStateCode();
        }
        AppBase.current.ensureStarted();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        AppBase.current.terminate();
    }
}
