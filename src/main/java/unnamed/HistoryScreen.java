/*
 * Shows the stored conversation names under the current setting prefix in a list dialog. When the
 * user picks a name, it sends a text request for it, wrapped so that it returns to a list request
 * built from the caller's request. On cancel, the caller's request is dispatched directly. The
 * HistoryLog is shared static state: it is opened on the first construction and reused by every
 * later screen.
 */
package unnamed;

import java.util.Vector;

/**
 * The saved conversations of the current network (store "HST"). Choosing one opens it read-only;
 * closing it comes back here, and leaving this list dispatches the request it was opened with.
 */
public final class HistoryScreen extends BaseScreen {
    public static HistoryLog log;
    private Object[] request;

    /**
     * request[1] is the request that leads back to the caller.
     */
    public HistoryScreen(Object[] request) {
        super(AppContext.instance, null);
        this.request = request;
        if (log == null) {
            // Opened with writeMode false and kept across instances, so later screens do not open
            // the store again.
            log = new HistoryLog("HST", AppConfig.getIntSetting((short) 18), AppConfig.getIntSetting((short) 20), false);
        }
    }

    public void onShow() {
        String prefix = AppConfig.getSetting((short) 106) + "_";
        String[] keys = log.getKeys();
        Vector names = new Vector();
        for (int i = 0; i < keys.length; i++) {
            // Keys with another prefix are skipped, and the prefix is cut off so only the name is
            // listed; key "2_bob" under prefix "2_" lists "bob".
            if (keys[i].startsWith(prefix)) {
                names.addElement(keys[i].substring(prefix.length()));
            }
        }
        String[] list = new String[names.size()];
        names.copyInto(list);
        DialogScreen dialog = new DialogScreen(context, this);
        dialog.initList(Strings.get(85), list, null, 0, false, 0, false, (short) -1);
        screen = dialog.getScreen();
    }

    public void onResult(String text, int index, int code, boolean ok) {
        Object[] back = (Object[]) request[1];
        // Needs both a confirmed choice and a non-null text; anything else returns straight to the
        // caller.
        if (ok && text != null) {
            AppBase.current.dispatch(AppBase.packTextRequest(text, text, true, false, AppBase.packListRequest(back)));
        } else {
            AppBase.current.dispatch(back);
        }
    }
}
