import javax.microedition.lcdui.Graphics;

/**
 * Options menu screen.
 */
public final class OptionsScreen extends BaseScreen
{

    /*
     * Required by the game
     */

    public final void enter(Object data)
    {
        /*
         * Create and initialize menu
         */
        menu = new StyledMenu("basic", "OPTIONS");

        /*
         * Back menu option
         */
        MenuItem done = new MenuItem(DONE, "DONE");
        // Items are found by their ID, so the optional BUY, SOUND and website entries can be left
        // out without shifting the others.
        menu.add(done);
        if(bluelava.demoMode)
        {
            MenuItem buy = new MenuItem(BUY, "BUY TETRIS");
            menu.add(buy);
        }

        MenuItem level = new MenuItem(LEVEL, "LEVEL");
        level.setChoices(1);
        level.value = TetrisScreen.difficulty;
        level.setRange(1, 15);
        menu.add(level);

        /*
         * Ghost menu item
         */
        MenuItem ghost = new MenuItem(GHOST, "GHOST");
        ghost.setChoices(3);
        // Maps true to 1; refresh() reads it back with the same mapping.
        ghost.value = (TetrisScreen.ghostOff) ? 1 : 0;
        menu.add(ghost);

        /*
         * Sound menu item (0 = sound on)
         */
        if(Config.isSoundAvailable())
        {
            MenuItem sound = new MenuItem(SOUND, "SOUND");
            sound.setChoices(3);
            // 0 means on and 1 means off, the reverse of the boolean; refresh() inverts it the
            // same way.
            sound.value = (Config.isSoundOn()) ? 0 : 1;
            menu.add(sound);
        }

        /*
         * Erase records menu item
         */
        MenuItem erase = new MenuItem(ERASE_HIGHSCORES, "ERASE RECORDS");
        menu.add(erase);

        /*
         * Visit website menu item
         */
        if(bluelava.isPlatformRequestSupported())
        {
            MenuItem website = new MenuItem(VISIT_WEBSITE, "VISIT WEBSITE");
            menu.add(website);
        }

        menu.layout();
    }

    /**
     * Copies menu values back to the settings. The level range 1-15 fits in the byte cast. SOUND
     * is read only when the item was added.
     */
    public final void refresh()
    {
        /*
         * Difficulty setting
         */
        TetrisScreen.difficulty = (byte)menu.getValue(LEVEL);

        /*
         * Ghost setting
         */
        TetrisScreen.ghostOff = menu.getValue(GHOST) == 1;

        /*
         * Sound setting
         */
        if(Config.isSoundAvailable())
            Config.setSoundOn(menu.getValue(SOUND) == 0);
    }

    public final void exit()
    {
        menu = null;
    }

    public final void paint(Graphics g, boolean playing)
    {
        /*
         * Draw menu box
         */
        menu.paint(g);
    }

    public final boolean keyPressed(int key)
    {
        // The menu gets the key first. Keys 5 and 22 act on the selected item only when the menu
        // did not consume the key.
        if(menu.handleKey(key))
        {
            /*
             * Sound item left on its second choice: switch sound off
             */
            if(menu.selected() == SOUND && menu.getValue(SOUND) == 1 &&
               (key == 5 || key == 22 || key == 4 || key == 3))
            {
                Config.setSoundOn(false);
                Config.playCue(2, 0);
            }

            bluelava.repaint2();
        }
        else if(key == 5 || key == 22)
        {
            switch(menu.selected())
            {
                case DONE:
                    // Preferences are saved once goBack() has copied the menu values back.
                    bluelava.goBack();
                    bluelava.savePrefs();
                    break;
                case ERASE_HIGHSCORES:
                    if(!bluelava.demoMode)
                        bluelava.show("clearscores", null);
                    else
                        bluelava.show("unavail", null);
                    break;
                case BUY:
                    String buy = bluelava.midlet.getAppProperty("Buy-URI");
                    bluelava.openUrl(buy);
                    break;
                case VISIT_WEBSITE:
                    // If the property is missing, indexOf throws and the catch swallows it, so
                    // nothing opens.
                    String website = bluelava.instance.getAppProperty("BLW-VisitWebsiteURL");
                    try
                    {
                        if(website.indexOf('D') == 0)
                            bluelava.show("website", null);
                        else
                            bluelava.openUrl(website);
                    }
                    catch(Exception e) { }
                    break;
            }
        }

        /*
         * Handled this button.
         */
        return true;
    }

    /*
     * Options menu
     */
    public StyledMenu menu;

    /*
     * Menu items
     */
    private static final int
    /** ID of the "LEVEL" menu item */
    LEVEL              = 1,
    /** ID of the "GHOST" menu item */
    GHOST              = 2,
    /** ID of the "SOUND" menu item */
    SOUND              = 3,
    /** ID of the "ERASE RECORDS" menu item */
    ERASE_HIGHSCORES   = 4,
    /** ID of the "VISIT WEBSITE" menu item */
    VISIT_WEBSITE      = 5,
    /** ID of the "DONE" menu item */
    DONE               = 0,
    /** ID of the "BUY TETRIS" menu item */
    BUY                = 6;
}
