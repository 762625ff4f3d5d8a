/*
 * Has Display load its texts; the static preload is the only member.
 */
import java.io.IOException;

/**
 * Loads the resources the menus need before they are built. No Loader is ever created; menu rows
 * receive null for their Loader argument.
 */
public class Loader {
    public static void preload() throws IOException {
        Display.loadTexts();
    }
}
