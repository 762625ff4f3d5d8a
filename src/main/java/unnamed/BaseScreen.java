package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * Base of the screens: a controller that builds one InfoScreen (field screen), is told the
 * results of its dialogs and requests, and listens to its form. dismiss shows it.
 */
public abstract class BaseScreen implements ScreenCallback, CommandListener {
    public AppContext context;
    public ScreenCallback callback;
    public InfoScreen screen;
    public Command defaultCommand;
    public Command confirmCommand;
    public int selectedIndex;

    public BaseScreen(AppContext context, ScreenCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Runs before the screen is handed out; screens set or refresh screen here.
     */
    public void onShow() {
    }

    public InfoScreen getScreen() {
        onShow();
        return screen;
    }

    public void dismiss() {
        AppBase.current.switchTo(getScreen(), AppContext.instance);
    }

    public void onResult(String text, int index, int code, boolean ok) {
    }

    public void handleCommand(Command command, Item item, FormScreen form) {
    }

    public Command[] itemCommands(Item item, FormScreen form) {
        return null;
    }

    public void onItemChanged(Item item, FormScreen form) {
    }

    public boolean needsTick() {
        return false;
    }

    public void onComplete(int status, String message, ServerResponse result, Object tag) {
    }

    public void onProgress(String message, int percent, ServerResponse result, Object tag) {
    }

    public void onError() {
        DialogScreen.showAlert(Strings.get(11), AlertType.ERROR, this);
    }
}
