import javax.microedition.lcdui.Graphics;

/**
 * Exit the app
 */
public final class ExitScreen extends BaseScreen
{
    /** Constructor */
    public ExitScreen()
    {
        // The no-argument form is treated as opened from the game.
        origin = FROM_GAME;
    }

    /** Constructor with the origin of the request */
    public ExitScreen(int value)
    {
        // Any value other than FROM_GAME counts as FROM_MENU.
        if(value == FROM_GAME)
            origin = FROM_GAME;
        else // FROM_MENU
            origin = FROM_MENU;
    }

    public final void enter(Object data)
    {
        /*
         * Create and initialize menu
         */
        menu = new StyledMenu("basic", "EXIT?");

        /*
         * No...
         */
        MenuItem no = new MenuItem(NO, "NO");
        menu.add(no);

        /*
         * Yes...
         */
        MenuItem yes = new MenuItem(YES, "YES");
        menu.add(yes);

        menu.layout();
    }

    public final void exit()
    {
        menu = null;
    }

    public final void paint(Graphics g, boolean playing)
    {
        menu.paint(g);

        // Resets the clip to the full screen after the menu is drawn.
        g.setClip(0, 0, bluelava.getScreenWidth(), bluelava.getScreenHeight());
    }

    public final boolean keyPressed(int key)
    {
        /* Key 23 is not handled here */
        if(key == 23)
            return false;

        if(menu.handleKey(key))
        {
            bluelava.repaint2();
            return true;
        }

        /*
         * Get which option was selected and act on it
         */
        if(key == 5 || key == 22)
        {
            // In demo mode YES always goes to "demoover", whatever the origin. Otherwise from the
            // menu it resets to "mainmenu", and from the game it exits the app.
            if(menu.selected() == YES)
            {
                if(bluelava.demoMode)
                {
                    bluelava.reset("demoover", null);
                }
                else if(origin == FROM_MENU) // main menu
                {
                    bluelava.reset("mainmenu", null);
                }
                else // if(origin == FROM_GAME)
                    bluelava.exitApp();
            }
            else
                bluelava.goBack(); // doesn't actually exit, just go back
        }

        if(key == 23)
            bluelava.goBack();

        /* Pretend we handled the key */
        return true;
    }

    /*
     * Exit menu
     */
    public StyledMenu menu;

    /*
     * Possible states of origin
     */

    /** Opened from the game */
    public static int FROM_GAME = 0;

    /** Opened from the main menu */
    public static int FROM_MENU = 1;

    /*
     * Menu items
     */
    private static final int
    NO  = 0, // No
    YES = 1; // Yes

    /*
     * Other variables
     */

    /** Identifies origin of current state */
    public int origin;

}
