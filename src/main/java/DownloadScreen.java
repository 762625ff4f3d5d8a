/*
 * Runs a two-menu prompt that offers to open the application's download address, driven by
 * repeated tryDownload calls, with paint and onKey forwarded to the visible menu. Menu 0 asks the
 * question and menu 1 reports a failure; any finished outcome clears all state so the next call
 * starts over.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadScreen {
    private static Menu currentMenu;
    private static Menu[] menus;
    private static String downloadUrl;
    private static String message;
    private static int menuIndex = 0;

    /**
     * Returns 0 while the prompt is still open, 1 after the platform request was made, and 2 when
     * the user declines or leaves the error menu. A failed property read returns 2 at once but
     * leaves the menus built with index 1, so a later call shows the error menu.
     */
    public static int tryDownload(int deltaTime) {
        int result = 0;
        if (menus == null) {
            initMenus();
            try {
                downloadUrl = AppHost.getInstance().getAppProperty("Download-URL");
            } catch (Exception e) {
                menuIndex = 1;
                return 2;
            }
        }
        // Switching menus takes one call: the new menu is shown, and no input is read until the
        // next call.
        if (currentMenu == null || currentMenu != menus[menuIndex]) {
            currentMenu = menus[menuIndex];
            currentMenu.reset();
            currentMenu.show();
        } else {
            int[] res;
            if ((res = currentMenu.update(deltaTime)) != null) {
                if (menuIndex == 0) {
                    // Command 5 is the second command set on menu 0 in initMenus.
                    if (res[1] == 5) {
                        result = 2;
                    } else {
                        try {
                            if (AppHost.getInstance().platformRequest(downloadUrl)) {
                                AppHost.getInstance().destroyApp(false);
                                result = 1;
                            } else {
                                result = 1;
                            }
                        } catch (Exception e2) {
                            // Leaves result at 0, so the error menu appears on the next call.
                            menuIndex = 1;
                        }
                    }
                } else {
                    result = 2;
                }
            }
        }
        if (result != 0) {
            menuIndex = 0;
            Display.reset();
            currentMenu = null;
            menus = null;
            downloadUrl = null;
            message = null;
        }
        return result;
    }

    public static void paint(Graphics g) {
        if (currentMenu != null) {
            currentMenu.paint(g, 0, 0);
        }
    }

    public static void onKey(int keyCode, int eventType) {
        if (currentMenu != null) {
            currentMenu.handleKey(keyCode, eventType);
        }
    }

    /**
     * Both menus take 11/12 of the screen width and 3/4 of its height, for example 220 by 240 on a
     * 240 by 320 screen.
     */
    public static void initMenus() {
        if (message == null) {
            message = Display.getText(168);
        }
        menus = new Menu[2];
        menus[0] = new Menu();
        menus[0].setup(2, 1, 1);
        menus[0].setTitle(Display.getText(164), (Image) null, 1);
        menus[0].addText(0, 1, message, -1);
        menus[0].setAttribute(105, 0);
        menus[0].setAttribute(5, 1);
        menus[0].resize(Display.getWidth() * 11 / 12, Display.getHeight() * 3 / 4);
        menus[1] = new Menu();
        menus[1].setup(2, 1, 1);
        menus[1].setTitle(Display.getText(164), (Image) null, 1);
        menus[1].addText(0, 1, Display.getText(173), -1);
        menus[1].setAttribute(1, 0);
        menus[1].resize(Display.getWidth() * 11 / 12, Display.getHeight() * 3 / 4);
    }
}
