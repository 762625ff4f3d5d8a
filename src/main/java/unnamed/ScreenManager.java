/*
 * Relays protocol events to the screen held in activeScreen, which other code sets and reset
 * clears. refresh and messageReceived queue their work through runOnScreen, so it runs later on
 * the display's event thread; userChanged calls the screen at once, on the caller's thread.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Passes protocol events to the main list. The events come from the transport thread, so the
 * screen updates run on the event thread.
 */
public final class ScreenManager {
    /**
     * When null, protocol events change no screen and are dropped.
     */
    public FolderListScreen activeScreen;
    private String lastAlert;

    public final void reset() {
        activeScreen = null;
        lastAlert = null;
    }

    /**
     * Keeps the text of the last alert shown by the controller.
     */
    public final void recordAlert(String text, AlertType type, int timeout, Object[] next) {
        lastAlert = text;
    }

    /**
     * A presence-authorization request arrived. Its caller calls refresh next, which makes the
     * main list show the "?user" row.
     */
    public final void requestAuth(String user) {
    }

    public final void refresh() {
        runOnScreen(new Runnable() {
            public void run() {
                // Read once into a local so a reset on another thread between the null test and
                // the calls cannot leave a null screen to call.
                FolderListScreen screen = activeScreen;
                if (screen != null) {
                    screen.requestRefresh();
                    screen.reloadList();
                }
            }
        });
    }

    /**
     * Plays the IM alert, and rebuilds the recent list unless the conversation is open.
     */
    public final void messageReceived(final String user, String displayName) {
        // The sound plays at once on the caller's thread; only the list rebuild waits for the
        // event thread.
        AppConfig.playAlertSound(false);
        runOnScreen(new Runnable() {
            public void run() {
                FolderListScreen screen = activeScreen;
                if (screen != null && !ConversationScreen.isActiveConversation(user)) {
                    screen.reloadList();
                }
            }
        });
    }

    public final void userChanged(String user) {
        FolderListScreen screen = activeScreen;
        if (screen != null) {
            screen.queueUpdate(user);
        }
    }

    /**
     * Drops the task when no MIDlet or display exists yet.
     */
    private static void runOnScreen(Runnable task) {
        if (AppBase.current != null && AppBase.current.display != null) {
            AppBase.current.display.callSerially(task);
        }
    }
}
