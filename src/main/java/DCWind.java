/*
 * Runs the app's screen state machine: a load screen, an intro image, a splash image, menus, the
 * game stage, and the settings and download screens. Key events reach onKey and lifecycle events
 * reach onEvent; both set flags and request modes. tick runs repeatedly and, in order, commits a
 * requested mode, commits a requested menu, then advances the current screen. A mode change takes
 * two steps: requestMode only stores nextMode, and applyNextMode commits it on a later tick,
 * running the loaders while in MODE_LOAD. Loaders report progress through step, which also lets a
 * back event abort them. paint draws the current mode, with the overlay menu drawn on top while it
 * is active.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is held in static fields, so every instance shares one screen state.
 */
public class DCWind extends AppHost {
    public DCWind() {
    }

    /**
     * Mode ids kept in mode and nextMode. requestMode with resetLoader sets MODE_LOAD at once, so
     * the next applyNextMode runs the loader for the target mode before switching to it.
     */
    private static final int MODE_LOAD = 0;
    private static final int MODE_MENU = 1;
    private static final int MODE_INTRO = 2;
    private static final int MODE_SPLASH = 3;
    private static final int MODE_URL = 4;
    private static final int MODE_GAME = 5;
    private static final int MODE_RANK = 7;
    private static final int MODE_SETTINGS = 8;
    private static final int MODE_DOWNLOAD = 9;
    private static final int MODE_OVERLAY = 10;
    private static final int MODE_GAME2 = 11;
    private static final int MODE_GAME3 = 12;
    private static final int MODE_RESTORE = 13;
    private long lastTapMillis = 0;  // Set when the game hands control back to the menu
    private static final int INPUT_COOLDOWN_MS = 0;  // Minimum time after lastTapMillis before input is accepted

    /**
     * Drops the event while loading, while cooldown frames remain after a menu change, while
     * transitioning blocks, and within INPUT_COOLDOWN_MS of lastTapMillis. Otherwise an active
     * overlay takes the event first. If the overlay closes on that event, the same event then
     * falls through to the current mode's handler.
     */
    public final void onKey(int keyCode, int eventType) {
        if (mode == MODE_LOAD) return;
        if (cooldown > 0) return;

        if (transitioning) return;

        if (System.currentTimeMillis() - lastTapMillis < INPUT_COOLDOWN_MS) return;
        // The mapped action is used only in the overlay's dismiss test below.
        int action = Display.toAction(keyCode);
        if (overlayActive) {
            // The overlay ignores input until Menu.elapsed reaches 256. showOverlay and
            // applyPendingMenu reset it to 0.
            if (Menu.elapsed >= 256) {
                menus[MENU_OVERLAY].handleKey(keyCode, eventType);
                if ((eventType == KEY_PRESS && action == 53) || (eventType == POINTER_PRESS && keyCode == TAP_KEY_CODE)) {
                    overlayActive = false;
                    overlayWasShown = false;
                }
                // When Stage allows it, any key press closes the overlay, not only the one dismiss
                // action tested above.
                if (eventType == KEY_PRESS && Stage.overlayDismissable) {
                    overlayActive = false;
                    overlayWasShown = false;
                }
                Stage.refresh();
            }
            // An overlay that is still open swallows the event, so the mode below never sees it.
            if (overlayActive) return;
        }

        switch (mode) {
            case MODE_MENU:
                menus[activeMenu].handleKey(keyCode, eventType);
                // A selection change on menu 0 is only flagged here. handleMenu picks it up on the
                // next tick and updates the label.
                if (activeMenu == 0 && selectedItem != menus[activeMenu].selectedIndex) {
                    selectionPending = true;
                    return;
                }
                break;
            case MODE_INTRO:
                // Setting delay to 3000 meets the delay >= 3000 test in updateIntro or
                // updateSplash, so a press skips the rest of the wait.
                if (eventType == KEY_PRESS || eventType == POINTER_PRESS) {
                    delay = 3000;
                }
                return;
            case MODE_SPLASH:
                if (eventType == KEY_PRESS || eventType == POINTER_PRESS) {
                    delay = 3000;
                }
                return;
            case MODE_URL:
                return;
            case MODE_GAME:
            case MODE_GAME2:
            case MODE_GAME3:
                Stage.onKey(keyCode, eventType);
                return;
            case MODE_RANK:
            case MODE_SETTINGS:
                Settings.onKey(keyCode, eventType);
                return;
            case MODE_DOWNLOAD:
                DownloadScreen.onKey(keyCode, eventType);
                break;
            case MODE_OVERLAY:
                return;
        }
    }

    public final void onEvent(int eventType) {
        if (eventType == EVT_START) {
            // Starting runs the full loader and then the intro.
            loadState();
            // Passing true puts mode into MODE_LOAD, so the MODE_INTRO branch of applyNextMode
            // runs loadAll first. The saved option is read before that load starts.
            requestMode(MODE_INTRO, true);
            return;
        }

        if (eventType == EVT_INTERRUPT) {
            // goBack sets transitioning, which freezes tick and makes step return true, so any
            // loader that is running aborts at its next step.
            goBack();
            return;
        }

        if (eventType == EVT_CONTINUE) {
            transitioning = false;
            return;
        }

        // Rebuild menus and screen state
        if (eventType == EVT_RESIZE) {
            // Order matters. goBack first sets cooldown and transitioning. The menus are then
            // rebuilt from scratch because each one is sized from the screen size when it is
            // created. transitioning is cleared at the end, so a resize does not leave the app
            // frozen the way an interrupt does.
            if (mode != MODE_LOAD) goBack();
            if (mode == MODE_DOWNLOAD) DownloadScreen.initMenus();
            resetMenus();
            createMenus(false);
            Stage.cachedData = null;
            // Rebuilds the stage content for the screen recorded in sourceMode before
            // Stage.reload.
            if (sourceMode == MODE_URL) Battlefield.update(true);
            else if (sourceMode == MODE_GAME || sourceMode == MODE_GAME2 || sourceMode == MODE_GAME3) Stage.setup(0, true);
            Stage.reload();
            transitioning = false;
            // An intro that is interrupted by a resize moves straight on to the splash.
            if (mode == MODE_INTRO) requestMode(MODE_SPLASH, false);
        }
    }

    /**
     * Freezes input for two processed ticks and blocks tick until an event clears transitioning.
     * An overlay that is open, or that goBack already closed, is marked in overlayWasShown, so
     * applyNextMode can reopen it later.
     */
    private static final void goBack() {
        cooldown = 2;
        transitioning = true;

        if (overlayActive || overlayWasShown) {
            overlayActive = false;
            overlayWasShown = true;
        } else {
            overlayWasShown = false;
        }
        // Screens without a back action
        if (mode == MODE_SETTINGS || mode == MODE_DOWNLOAD || mode == MODE_INTRO || mode == MODE_SPLASH || mode == MODE_LOAD || mode == MODE_RESTORE) {
            return;
        }
        if (mode == MODE_MENU) {
            // Menus 0 and 1 also have no back action; only the freeze applies to them.
            if (activeMenu == 0) return;
            if (activeMenu == 1) return;
        }
        // requestMode only stores nextMode, so the tests below still see the mode that was current
        // when goBack was called.
        if (mode != MODE_MENU) requestMode(MODE_MENU, false);
        // Leaving game 2 records it as the source and opens MENU_EXTRA, whose commands can resume
        // or abandon that game.
        if (mode == MODE_GAME2) {
            sourceMode = MODE_GAME2;
            selectMenu(MENU_EXTRA, true);
            return;
        }
        // Already in a menu, the same menu is selected again; it is prepared unless it is the main
        // menu.
        if (mode == MODE_MENU) {
            boolean back = true;
            if (activeMenu == MENU_MAIN) back = false;
            selectMenu(activeMenu, back);
            return;
        }
        // Every other mode, such as the game, URL or rank screens, returns to the main menu.
        selectMenu(MENU_MAIN, true);
    }

    public final void tick(int deltaTime) {
        // Nothing advances while transitioning is set. Only EVT_CONTINUE and EVT_RESIZE clear it,
        // so an interrupted load waits for one of them.
        if (transitioning && mode != 14) return;

        // Work is done only after at least 30 time units have built up. rawDelta keeps the full
        // amount for menus, while clampedDelta is capped for the intro, splash and stage. For
        // example, 400 units gathered during a stall give rawDelta 400 and clampedDelta 125.
        tickAccum += deltaTime;

        if (tickAccum < 30) return;

        int rawDelta = tickAccum;
        int clampedDelta = Math.min(tickAccum, 125);
        tickAccum = 0;
        // false means a loader aborted through step. mode stays MODE_LOAD and nextMode is kept, so
        // once transitioning is cleared the same load starts again from its first step.
        if (!applyNextMode()) return;

        // Counts down once per processed tick from the 2 set on a menu or back change, for example
        // 2 → 1 → 0. onKey blocks only while it is above 0, so values below 0 do no harm.
        cooldown--;
        // The mode/menu pair runs twice, so a mode or menu that becomes pending again during the
        // first pass is still committed in this tick.
        applyPendingMenu();
        if (!applyNextMode()) return;
        applyPendingMenu();
        // While the overlay is up, only it is updated. The game 2 stage keeps running beneath it
        // only when setOverlayText set holdFlag.
        if (overlayActive) {
            menus[MENU_OVERLAY].update(rawDelta);
            if (mode == MODE_GAME2 && holdFlag) Stage.update(clampedDelta);
            return;
        }

        switch (mode) {
            case MODE_MENU:
                handleMenu(rawDelta);
                break;
            case MODE_INTRO:
                updateIntro(clampedDelta);
                break;
            case MODE_SPLASH:
                updateSplash(clampedDelta);
                break;
            case MODE_SETTINGS:
                // Settings result 1 or 2 returns to the main menu and 3 requests exit. Any other
                // value keeps the settings screen.
                switch (Settings.update(rawDelta)) {
                    case 1:
                    case 2:
                        requestMode(MODE_MENU, false);
                        selectMenu(MENU_MAIN, false);
                        break;
                    case 3:
                        AppHost.getInstance().exitRequested = true;
                        break;
                }
                break;
            case MODE_DOWNLOAD:
                switch (DownloadScreen.tryDownload(rawDelta)) {
                    case 1:
                    case 2:
                        requestMode(MODE_MENU, false);
                        // settingsOpen records where the download screen was opened from: true
                        // from the main menu item 113, false from MENU_BOTS command 106.
                        if (settingsOpen) selectMenu(MENU_MAIN, false);
                        else selectMenu(MENU_BOTS, false);
                        break;
                    case 3:
                        AppHost.getInstance().exitRequested = true;
                        break;
                }
                break;
            case MODE_GAME2:
                // Stage result 1 shows MENU_EXTRA with game 2 as the source. Result 3 stamps
                // lastTapMillis and opens MENU_BOTS, going through the loader when resumeFlag is
                // set. Result 4 restarts game 2 through the loader.
                switch (Stage.update(clampedDelta)) {
                    case 1:
                        sourceMode = MODE_GAME2;
                        requestMode(MODE_MENU, false);
                        selectMenu(MENU_EXTRA, true);
                        break;
                    case 3:
                        lastTapMillis = System.currentTimeMillis();
                        requestMode(MODE_MENU, resumeFlag);
                        selectMenu(MENU_BOTS, true);
                        break;
                    case 4:
                        requestMode(MODE_GAME2, true);
                        break;
                }
                break;
            case MODE_RESTORE:
                // After the restore loader, a loadProgress of 100 leads to the intro; any other
                // value opens menu 6.
                if (loadProgress == 100) {
                    requestMode(MODE_INTRO, false);
                    break;
                }
                requestMode(MODE_MENU, false);
                selectMenu(6, true);
                break;
        }

        try {
            // Pauses 10 ms after each processed tick; an interrupt of the sleep is ignored.
            Thread.sleep(10L);
        } catch (Exception e) {
        }
    }

    /**
     * With resetLoader, mode switches to MODE_LOAD at once, so paint shows the progress bar. The
     * bar restarts at 0, and the stage is prepared for game 2 or game 3 before their loader runs.
     * Without it, only nextMode changes and the switch happens on the next tick.
     */
    public static final void requestMode(int newMode, boolean resetLoader) {
        if (resetLoader) {
            mode = MODE_LOAD;
            progressValues[0] = 0;
            if (newMode == MODE_GAME3) Stage.prepareGame3();
            else if (newMode == MODE_GAME2) Stage.prepareGame2();
        }
        Display.resetKeys();
        nextMode = newMode;
    }

    /**
     * Only records the request; applyPendingMenu makes it active on the next tick. prepare() runs
     * now when asked, and is skipped while the menu array or that slot is still empty. -1 means
     * nothing is pending.
     */
    public static final void selectMenu(int index, boolean triggerCreate) {
        pendingMenu = index;

        if (pendingMenu != -1) {
            if (triggerCreate && menus != null && menus[pendingMenu] != null) {
                menus[pendingMenu].prepare();
            }
        }
    }

    private static final void applyPendingMenu() {
        if (pendingMenu != -1) {
            if (pendingMenu == 0) return;
            // A menu change blocks input for two processed ticks. Resetting Menu.elapsed restarts
            // the timer that the overlay gate in onKey reads.
            cooldown = 2;
            activeMenu = pendingMenu;
            new StringBuffer().append("Menu: ").append(activeMenu).toString();
            menus[activeMenu].reset();
            menus[activeMenu].show();
            Menu.elapsed = 0;
            pendingMenu = -1;
        }
    }

    /**
     * With nextMode -1 nothing happens. Loading work runs only when mode is MODE_LOAD, meaning the
     * request came with resetLoader. Returns false as soon as a loader aborts, leaving mode and
     * nextMode unchanged.
     */
    private static final boolean applyNextMode() {
        switch (nextMode) {
            case -1:
                return true;
            case MODE_MENU:
                if (mode == MODE_LOAD) {
                    // Without resumeFlag, everything is loaded. With it, the stage resumes and
                    // only the menus are rebuilt, reporting progress. The flag is cleared only
                    // after the rebuild succeeds, so an aborted resume is retried as a resume.
                    if (!resumeFlag) {
                        if (!loadAll()) return false;
                    } else {
                        Stage.resume();
                        if (!createMenus(true)) return false;
                        resumeFlag = false;
                    }
                    AppHost.getInstance().onModeReady();
                }
                break;
            case MODE_INTRO:
                if (mode == MODE_LOAD) {
                    if (!loadAll()) return false;
                }
                // The splash drops the intro image, so an intro without a full load fetches it again.
                if (splashes[0] == null) splashes[0] = Display.getImage(65540);
                // Progress 0 and introDone false make the first updateIntro call set the halfway
                // mark and restart the wait.
                introDone = false;
                progressValues[0] = 0;
                delay = 0;
                AppHost.getInstance().onModeReady();
                break;
            case MODE_SPLASH:
                // The splash starts its wait the same way: progress at 0 and the flag cleared.
                splashShown = false;
                progressValues[0] = 0;
                delay = 0;
                AppHost.getInstance().onModeReady();
                Display.resetKeys();
                break;
            case MODE_GAME2:
                if (mode == MODE_LOAD) {
                    // Stage.load(2) is a loader step and can abort like the others.
                    if (!Stage.load(2)) return false;
                    Stage.setup(2, false);
                }

                // The stage state is kept instead of reset only when a confirmation is pending and
                // Stage.state equals 6.
                if (!confirmPending || Stage.state != 6) {
                    Stage.resetState();
                }
                Stage.start();
                Stage.refresh();
                AppHost.getInstance().onModeReady();
                break;
            case MODE_RESTORE:
                if (mode == MODE_LOAD) {
                    if (!restoreAll()) return false;
                    AppHost.getInstance().onModeReady();
                }
                break;
        }

        // Entering any gameplay or overlay mode reopens the overlay that goBack closed. It does so
        // only when menu action 107 set confirmPending and an overlay had been shown. Both flags
        // are cleared on every such entry, whether or not it reopens.
        if (nextMode == MODE_URL || nextMode == MODE_GAME || nextMode == MODE_GAME2 || nextMode == MODE_GAME3 || nextMode == MODE_OVERLAY) {
            if (confirmPending && overlayWasShown) {
                overlayActive = true;
                Display.resetKeys();
                Display.setFlag(1, 0);
            }

            confirmPending = false;
            overlayWasShown = false;
        }
        mode = nextMode;
        nextMode = -1;
        return true;
    }

    // Updates the loading progress; returns true when a back event interrupted loading
    public static final boolean step(int progressUpdate) {
        new StringBuffer().append("").append(progressUpdate).toString();
        progressValues[0] = progressUpdate;
        Display.refresh();
        return transitioning;
    }

    private static final void handleMenu(int deltaTime) {
        // Applies the selection change that onKey flagged: label 0 takes the second string of the
        // selected row in labels.
        if (activeMenu == 0 && selectionPending) {
            selectedItem = menus[activeMenu].selectedIndex;
            Display.setLabel(0, labels[selectedItem][1]);
            selectionPending = false;
        }

        // update returns null when nothing was chosen; otherwise element 0 is the kind of result
        // and element 1 the id.
        int[] result = menus[activeMenu].update(deltaTime);
        if (result != null) {
            if (result[0] == RESULT_ITEM) {
                int actionId = result[1];
                // Action ids from 1 to 28 open the menu at that index in the 29-entry array. For
                // example, the main menu's item with action 21 opens MENU_PLAY. Ids from 29 upward
                // are commands handled below.
                if (actionId > 0 && actionId < MENU_COUNT) {
                    selectMenu(actionId, true);
                }
                // Each id is tested on its own rather than in an else chain. Because the ids
                // differ, at most one of these fires. 104 opens settings, and 113 opens the
                // download screen and records that it came from the main menu.
                if (actionId == 104) requestMode(MODE_SETTINGS, false);
                if (actionId == 113) {
                    settingsOpen = true;
                    requestMode(MODE_DOWNLOAD, false);
                }
                if (actionId == 107) {
                    // Action 107 re-enters game 2 without the loader when game 2 was the source.
                    // It sets confirmPending in every case, so applyNextMode may reopen the
                    // overlay.
                    if (sourceMode == MODE_GAME2) requestMode(MODE_GAME2, false);
                    confirmPending = true;
                }
                // Action 108 restarts game 2 through the loader, but only when the menu was
                // reached from game 2. It clears Stage.selected first.
                if (actionId == 108 && sourceMode == MODE_GAME2) {
                    Stage.selected = -1;
                    requestMode(MODE_GAME2, true);
                }
                if (actionId == 109)
                    requestMode(MODE_INTRO, false);
                if (actionId == 111) {
                    // Action 111 starts game 2 from slot 0 with no selection, reloading the stage.
                    Stage.setSlot(0);
                    Stage.selected = -1;
                    requestMode(MODE_GAME2, true);
                }
            }

            if (result[0] == RESULT_COMMAND) {
                int actionId = result[1];
                // Command 5 goes back: it saves the option when leaving menu 4, MENU_EXTRA or menu
                // 6, then opens the parent stored in menuLinks. For example, menu 16 links to
                // MENU_MAIN. A menu with no link set goes to index 0.
                if (actionId == 5) {
                    if (activeMenu == 4 || activeMenu == MENU_EXTRA || activeMenu == 6) saveState();
                    selectMenu(menuLinks[activeMenu], false);
                }
                if (actionId == 13) {
                    // Command 13 on MENU_EXTRA opens confirmation menu 28 when the source is
                    // MODE_GAME and 27 when it is game 2. Anywhere else it returns to the main
                    // menu.
                    if (activeMenu == MENU_EXTRA && sourceMode == MODE_GAME) selectMenu(28, true);
                    else if (activeMenu == MENU_EXTRA && sourceMode == MODE_GAME2) selectMenu(27, true);
                    else {
                        requestMode(MODE_MENU, false);
                        selectMenu(MENU_MAIN, true);
                    }
                }

                // Handling specific to the active menu runs after the generic commands above, so
                // both can act on the same result.
                switch (activeMenu) {
                    case 1:
                        // Menu 1 stores the option behind saveState. Action 2 sets 3, but only
                        // when it is still 0; any other command sets 0. Either way the intro
                        // follows and the choice is saved.
                        if (actionId == 2) {
                            if (Display.getOption() == 0) {
                                Display.setOption(3);
                            }
                        } else Display.setOption(0);
                        requestMode(MODE_INTRO, false);
                        saveState();
                        return;

                    case MENU_MAIN:
                        if (actionId == 6) {
                            // Command 6 on the main menu opens menu 3, where command 2 requests
                            // exit and any other command returns to the main menu.
                            selectMenu(3, true);
                            return;
                        }
                        break;

                    case 3:
                        if (actionId == 2) {
                            AppHost.getInstance().exitRequested = true;
                            return;
                        }
                        selectMenu(MENU_MAIN, true);
                        return;

                    case 12:
                        return;

                    case MENU_EXTRA:
                        if (actionId == 6) {
                            // Command 6 on MENU_EXTRA leaves for MENU_BOTS, going through the
                            // loader when resumeFlag is set.
                            requestMode(MODE_MENU, resumeFlag);
                            selectMenu(MENU_BOTS, true);
                            return;
                        }
                        break;

                    case MENU_PLAY:
                        if (actionId == 104) {
                            Stage.setSlot(0);
                            Stage.selected = -1;
                            requestMode(MODE_GAME2, true);
                            return;
                        }
                        break;

                    case MENU_BOTS:
                        // On MENU_BOTS, command 106 opens the download screen and marks that it
                        // did not come from the main menu. Any other command requests exit.
                        if (actionId == 106) {
                            settingsOpen = false;
                            requestMode(MODE_DOWNLOAD, false);
                            return;
                        }
                        AppHost.getInstance().exitRequested = true;
                        return;

                    case MENU_NAME:
                        if (actionId == 6) {
                            AppHost.getInstance().exitRequested = true;
                            return;
                        }
                        break;

                    case 26:
                        return;

                    case 27:
                        // On menus 27 and 28, command 2 abandons the stage and returns to the main
                        // menu; any other command returns to MENU_EXTRA.
                        if (actionId == 2) {
                            Stage.abandon();
                            selectMenu(MENU_MAIN, true);
                            return;
                        }
                        selectMenu(MENU_EXTRA, true);
                        return;

                    case 28:
                        if (actionId == 2) {
                            Stage.abandon();
                            selectMenu(MENU_MAIN, true);
                            return;
                        }
                        selectMenu(MENU_EXTRA, true);
                        break;
                }
            }
        }
    }

    private static final void updateIntro(int deltaTime) {
        // The first call after entering the intro only sets progress to 50 and returns. The image
        // shows until delay reaches 3000, then the splash is requested. Each clamped delta is at
        // most 125, so the wait takes at least 24 processed ticks.
        delay += deltaTime;

        if (progressValues[0] < 50) {
            if (!introDone) {
                introDone = true;
                progressValues[0] = 50;
            }
            return;
        }
        if (progressValues[0] >= 50 && delay >= 3000) {
            requestMode(MODE_SPLASH, false);
        }
    }

    private static final void updateSplash(int deltaTime) {
        // The first pass releases the intro image, saves the option and resets keys. After that,
        // the splash leaves once delay reaches 3000, or at once when there is no second image, and
        // its image is released on the way to the main menu.
        delay += deltaTime;

        if (progressValues[0] < 50) {
            if (!splashShown) {
                splashShown = true;
                splashes[0] = null;
                saveState();
                progressValues[0] = 50;
                Display.resetKeys();
            }
            return;
        }
        if (progressValues[0] >= 50 && (delay >= 3000 || splashes[1] == null)) {
            splashes[1] = null;
            requestMode(MODE_MENU, false);
            selectMenu(MENU_MAIN, true);
        }
    }

    public static final void saveState() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The stored record is a single byte holding Display.getOption(), kept under the key "s".
        try {
            dos.writeByte(Display.getOption());
        } catch (IOException e) {
        }
        Display.saveData("s", baos.toByteArray());
    }

    private static final void loadState() {
        byte[] data;

        // With no stored record the current option stays as it is. A read failure is ignored the
        // same way.
        if ((data = Display.loadData("s")) == null) {
            return;
        }

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            Display.setOption(dis.readByte());
        } catch (Exception e) {
        }
    }

    public final void paint(Graphics g) {
        switch (mode) {
            // Both the loaders and the restore path draw the progress bar.
            case MODE_LOAD:
            case MODE_RESTORE:
                paintProgress(g);
                break;
            case MODE_MENU:
                menus[activeMenu].paint(g, 0, 0);
                break;
            case MODE_INTRO:
                paintIntro(g);
                break;
            case MODE_SPLASH:
                paintSplash(g);
                break;
            case MODE_GAME:
            case MODE_GAME2:
            case MODE_GAME3:
                Stage.paint(g);
                break;
            case MODE_SETTINGS:
                Settings.paint(g);
                break;
            case MODE_DOWNLOAD:
                DownloadScreen.paint(g);
                break;
        }

        if (overlayActive) {
            // The overlay menu is built through Stage when no showOverlay call has created it yet.
            if (menus[MENU_OVERLAY] == null) Stage.createOverlay();
            menus[MENU_OVERLAY].paint(g, 0, 0);
        }
    }

    private static final void paintIntro(Graphics g) {
        int screenW = Display.getWidth();
        int screenH = Display.getHeight();
        g.setColor(RGB_WHITE);
        g.fillRect(0, 0, screenW, screenH);
        // The image is anchored at the centre, for example (120,160) on a 240x320 screen.
        g.drawImage(splashes[0], screenW >> 1, screenH >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }

    private static final void paintSplash(Graphics g) {
        if (splashes[1] != null) {
            int screenW = Display.getWidth();
            int screenH = Display.getHeight();
            g.setColor(RGB_WHITE);
            g.fillRect(0, 0, screenW, screenH);
            g.drawImage(splashes[1], screenW >> 1, screenH >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public static final void paintProgress(Graphics g) {
        int screenW = Display.getWidth();
        int screenH = Display.getHeight();
        // On a 240x320 screen: barW 120, barH max(10, 6) = 10, barX 60, barY 155. The bar is a
        // black frame, then a white inset of 118x8, then a black fill up to 116x6 scaled by
        // progress. At 50 the fill is 58 wide.
        int barW = screenW >> 1;
        int barH = Math.max(screenH >> 5, 6);
        int barX = (screenW - barW) >> 1;
        int barY = (screenH - barH) >> 1;

        g.setColor(RGB_WHITE);
        g.fillRect(0, 0, screenW, screenH);

        g.setColor(RGB_BLACK);
        g.fillRect(barX, barY, barW, barH);

        g.setColor(RGB_WHITE);
        g.fillRect(barX + 1, barY + 1, barW - 2, barH - 2);

        g.setColor(RGB_BLACK);
        g.fillRect(barX + 2, barY + 2, ((barW - 4) * progressValues[0]) / 100, barH - 4);
    }

    // Reveals the lines one after another, 2500 time units per line
    public static final int paintScroll(Graphics g, String[] lines, int scrollPos) {
        g.setFont(Menu.font);
        g.setColor(RGB_WHITE);
        int lineH = Menu.font.getHeight() + 1;
        truncated = false;
        int effectivePos = scrollPos;
        // Past the end, the position holds at the last line. truncated becomes true once scrollPos
        // is more than one line's time beyond the end.
        if (scrollPos > lines.length * 2500) {
            effectivePos = lines.length * 2500;
            if (scrollPos > lines.length * 2500 + 2500) truncated = true;
        }
        int y = 24;
        int lineIndex = effectivePos / 2500;

        int startIdx = 0;
        if (lineIndex > 3) startIdx = lineIndex - 3;

        for (int i = startIdx; i < lines.length; i++) {
            if (effectivePos > i * 2500) {
                int charW = Display.getWidth() * (effectivePos - i * 2500) / 2500;
                g.setClip(0, y, charW, lineH);
                // Draws a black copy, then a white copy one pixel right and one down.
                g.setColor(RGB_BLACK);
                g.drawString(lines[i], 6, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(RGB_WHITE);
                g.drawString(lines[i], 7, y + 1, Graphics.TOP | Graphics.LEFT);

                // When a partly revealed line already shows all of its text, the method returns
                // the start time of the next line instead of scrollPos, which skips the rest of
                // that line's wait.
                if (effectivePos < (i + 1) * 2500 && charW >= Menu.font.stringWidth(lines[i])) {
                    return (i + 1) * 2500;
                }
            }
            y += lineH;
        }
        return scrollPos;
    }

    private static final void registerResources() {
        // Registers icon slots 0 to 14 and 104 to 106 with Display. Only slots 9 and 10 are given
        // an image; the rest pass null.
        Display.registerIcon(0, 276, null, 0);
        Display.registerIcon(1, 275, null, 0);
        Display.registerIcon(2, 277, null, 0);
        Display.registerIcon(3, 278, null, 1);
        Display.registerIcon(4, 279, null, 1);
        Display.registerIcon(5, 280, null, 2);
        Display.registerIcon(6, 281, null, 3);
        Display.registerIcon(7, 282, null, 2);
        Display.registerIcon(8, 283, null, 4);
        Display.registerIcon(9, 284, Display.getImage(65541), 2);
        Display.registerIcon(10, 285, Display.getImage(65545), 2);
        Display.registerIcon(14, 334, null, 0);
        Display.registerIcon(11, 286, null, 2);
        Display.registerIcon(12, 288, null, 0);
        Display.registerIcon(13, 263, null, 2);
        Display.registerIcon(104, 171, null, 0);
        Display.registerIcon(105, 172, null, 0);
        Display.registerIcon(106, 170, null, 0);
    }

    private static final boolean createMenus(boolean isRestore) {
        // With isRestore the build reports progress through step and stops when a back event
        // arrives; without it, step is never called. The array is created only when absent, so
        // slots this method does not rebuild keep their menus. menuLinks must already be allocated
        // by resetMenus.
        if (isRestore && step(10)) return false;
        if (menus == null) menus = new Menu[MENU_COUNT];
        if (isRestore && step(15)) return false;

        menus[MENU_MAIN] = new Menu();
        menus[MENU_MAIN].setup(0, 9, 0);
        menus[MENU_MAIN].setTitle(Display.getText(2), (Image) null, 1);
        menus[MENU_MAIN].setAttribute(0, 0);
        menus[MENU_MAIN].setAttribute(6, 1);
        // The final argument is the action id that handleMenu receives. 113 opens the download
        // screen, 21 opens MENU_PLAY, 9 and 16 open those menus, and 104 opens settings. The
        // settings item is added only when Display.getImage(5) returns an image.
        menus[MENU_MAIN].addItem(0, 0, Display.getText(164), null, 113);
        menus[MENU_MAIN].addItem(1, 0, Display.getText(165), null, 21);
        menus[MENU_MAIN].addItem(4, 0, Display.getText(11), null, 9);
        if (Display.getImage(5) != null) {
            menus[MENU_MAIN].addItem(5, 0, Display.getText(291), null, 104);
        }
        menus[MENU_MAIN].addItem(7, 0, Display.getText(12), null, 16);
        menus[MENU_MAIN].resize(Display.getWidth(), Display.getHeight());
        if (isRestore && step(20)) return false;

        menus[3] = new Menu();
        menus[3].setup(1, 1, 0);
        menus[3].setAttribute(2, 0);
        menus[3].setAttribute(7, 1);
        menus[3].addText(0, 1, Display.getText(10), -1);
        menus[3].resize(Display.getWidth(), Display.getHeight());
        if (isRestore && step(25)) return false;
        if (isRestore && step(30)) return false;
        if (isRestore && step(35)) return false;

        // Menus 27 and 28 are the confirmations that MENU_EXTRA's command 13 opens; back from
        // either returns to MENU_EXTRA.
        menus[27] = new Menu();
        menus[27].setup(1, 1, 0);
        menus[27].addText(0, 1, Display.getText(274), -1);
        menus[27].setAttribute(2, 0);
        menus[27].setAttribute(7, 1);
        menuLinks[27] = MENU_EXTRA;
        menus[27].resize(Display.getWidth(), Display.getHeight());
        if (isRestore && step(40)) return false;

        menus[28] = new Menu();
        menus[28].setup(1, 1, 0);
        menus[28].addText(0, 1, Display.getText(347), -1);
        menus[28].setAttribute(2, 0);
        menus[28].setAttribute(7, 1);
        menuLinks[28] = MENU_EXTRA;
        menus[28].resize(Display.getWidth(), Display.getHeight());
        if (isRestore && step(40)) return false;

        menus[16] = new Menu();
        menus[16].setup(1, 3, 0);
        menus[16].setTitle(Display.getText(12), (Image) null, 1);
        menus[16].addText(0, 1, Display.getText(66), -1);
        menus[16].addText(2, 1, Display.getText(67), -1);
        menus[16].setAttribute(5, 1);
        menuLinks[16] = MENU_MAIN;
        menus[16].resize(Display.getWidth(), Display.getHeight());
        if (isRestore && step(45)) return false;

        menus[9] = new Menu();
        menuLinks[9] = MENU_MAIN;
        menus[9].setup(0, 3, 0);
        // Items with action ids 13 and 14 open menus 13 and 14, which are built below and link
        // back here.
        menus[9].addItem(0, 0, Display.getText(59), null, 13);
        menus[9].addItem(1, 0, Display.getText(60), null, 14);
        menus[9].setAttribute(0, 0);
        menus[9].setAttribute(5, 1);
        menus[9].setTitle(Display.getText(11), (Image) null, 1);
        menus[9].resize(Display.getWidth(), Display.getHeight());
        if (isRestore && step(50)) return false;

        // Menus 13 and 14 share one layout and differ only in the title and message text ids
        // chosen below.
        for (int menuIndex = 13; menuIndex <= 14; menuIndex++) {
            menus[menuIndex] = new Menu();
            menuLinks[menuIndex] = 9;
            menus[menuIndex].setup(1, 1, 0);
            menus[menuIndex].setAttribute(5, 1);

            int titleText;
            int messageText;
            if (menuIndex == 13) {
                titleText = 59;
                messageText = 63;
            } else {
                titleText = 60;
                messageText = 64;
            }

            menus[menuIndex].setTitle(Display.getText(titleText), (Image) null, 1);
            menus[menuIndex].addText(0, 1, Display.getText(messageText), -1);
            menus[menuIndex].resize(Display.getWidth(), Display.getHeight());
        }
        if (isRestore && step(55)) return false;
        if (isRestore && step(60)) return false;
        if (isRestore && step(65)) return false;

        menus[6] = new Menu();
        menuLinks[6] = MENU_MAIN;
        menus[6].setup(0, 8, 0);
        menus[6].setTitle(Display.getText(7), (Image) null, 1);
        menus[6].setAttribute(0, 0);
        menus[6].setAttribute(5, 1);
        menus[6].resize(Display.getWidth(), Display.getHeight());
        if (isRestore && step(70)) return false;
        if (isRestore && step(75)) return false;

        menus[MENU_EXTRA] = new Menu();
        menuLinks[MENU_EXTRA] = MENU_MAIN;
        menus[MENU_EXTRA].setup(0, 7, 0);
        menus[MENU_EXTRA].setAttribute(0, 0);
        menus[MENU_EXTRA].setAttribute(6, 1);
        menus[MENU_EXTRA].setTitle(Display.getText(13), (Image) null, 0);
        // Action 107 resumes the game, and action 27 opens confirmation menu 27.
        menus[MENU_EXTRA].addItem(0, 0, Display.getText(4), null, 107);
        menus[MENU_EXTRA].addItem(1, 0, Display.getText(263), null, 27);
        menus[MENU_EXTRA].resize(Display.getWidth(), Display.getHeight());
        if (isRestore && step(80)) return false;

        menus[MENU_PLAY] = new Menu();
        menus[MENU_PLAY].setup(1, 2, 1);
        menus[MENU_PLAY].setTitle(Display.getText(165), (Image) null, 1);
        (new Image[1])[0] = Display.getImage(-1);
        menus[MENU_PLAY].addText(0, 1, null, -1);
        menus[MENU_PLAY].addText(1, 1, Display.getText(166), -1);
        menus[MENU_PLAY].setAttribute(104, 0);
        menus[MENU_PLAY].setAttribute(5, 1);
        menuLinks[MENU_PLAY] = MENU_MAIN;
        // Sized smaller than the screen, for example 220x240 on a 240x320 screen.
        menus[MENU_PLAY].resize(Display.getWidth() * 11 / 12, Display.getHeight() * 3 / 4);
        if (isRestore && step(85)) return false;

        menus[MENU_BOTS] = new Menu();
        menus[MENU_BOTS].setup(1, 2, 1);
        menus[MENU_BOTS].setTitle(Display.getText(164), (Image) null, 1);
        Menu botsMenu = menus[MENU_BOTS];
        (new Image[1])[0] = Display.getImage(-1);
        botsMenu.addText(0, 1, null, 0);
        menus[MENU_BOTS].addText(1, 1, Display.getText(167), -1);
        menus[MENU_BOTS].setAttribute(106, 0);
        menus[MENU_BOTS].setAttribute(6, 1);
        menuLinks[MENU_BOTS] = MENU_MAIN;
        menus[MENU_BOTS].resize(Display.getWidth(), Display.getHeight());
        if (isRestore && step(90)) return false;

        menus[MENU_NAME] = new Menu();
        menus[MENU_NAME].setup(1, 2, 1);
        menus[MENU_NAME].setTitle(Display.getText(164), (Image) null, 1);
        Menu nameMenu = menus[MENU_NAME];
        (new Image[1])[0] = Display.getImage(-1);
        nameMenu.addText(0, 1, null, 0);
        menus[MENU_NAME].addText(1, 1, Display.getText(272), -1);
        menus[MENU_NAME].setAttribute(5, 1);
        menuLinks[MENU_NAME] = MENU_MAIN;
        menus[MENU_NAME].resize(Display.getWidth(), Display.getHeight());
        if (isRestore && step(95)) return false;
        if (isRestore && step(100)) return false;

        return true;
    }

    /**
     * Reuses menu slot 10 and refills it with an image row and three text rows, made modal.
     * Resetting Menu.elapsed makes onKey ignore input until it reaches 256 again. holdFlag is
     * cleared, so game 2 stops updating under the overlay unless setOverlayText sets it.
     */
    public static final void showOverlay(int titleResId, int messageResId, Loader imageData, int actionResId, int imageType) {
        Display.resetKeys();
        if (menus[MENU_OVERLAY] == null) menus[MENU_OVERLAY] = new Menu();

        menus[MENU_OVERLAY].setup(2, 4, imageType);
        menus[MENU_OVERLAY].inputMode = 1;
        menus[MENU_OVERLAY].addItem(0, 1, null, imageData, -1);  // Image
        menus[MENU_OVERLAY].addText(1, 1, Display.getText(titleResId), -1);
        menus[MENU_OVERLAY].addText(2, 1, Display.getText(messageResId), -1);
        menus[MENU_OVERLAY].addText(3, 1, Display.getText(actionResId), -1);
        Display.setFlag(1, 0);
        // For example, 220x192 on a 240x320 screen.
        menus[MENU_OVERLAY].resize(Display.getWidth() * 11 / 12, Display.getHeight() * 3 / 5);
        menus[MENU_OVERLAY].modal = true;
        menus[MENU_OVERLAY].reset();
        Menu.elapsed = 0;
        overlayActive = true;
        holdFlag = false;
    }

    public static final void setOverlayText(String text, boolean hold) {
        // Puts the text at row 0, where showOverlay placed the image, then fits the overlay again.
        // hold decides whether game 2 keeps updating beneath it.
        menus[MENU_OVERLAY].addText(0, 1, text, -1);
        menus[MENU_OVERLAY].resize(Display.getWidth() * 11 / 12, Display.getHeight() * 3 / 5);
        holdFlag = hold;
    }

    private static final void resetMenus() {
        // Discards every menu and every back link; a failure from Loader.preload is ignored.
        menus = new Menu[MENU_COUNT];
        menuLinks = new int[MENU_COUNT];
        try {
            Loader.preload();
        } catch (IOException e) {
        }
    }

    private static boolean loadAll() {
        // Progress runs from 10 to 100 in steps of 10. After an abort, parts already done stay
        // done and the whole sequence runs again on the next attempt. createMenus(false) itself
        // never aborts.
        if (step(10)) return false;
        registerResources();
        if (step(20)) return false;
        resetMenus();
        splashes = new Image[2];
        splashes[0] = Display.getImage(65540);

        if (step(30)) return false;
        if (step(40)) return false;

        createMenus(false);

        if (step(50)) return false;
        if (step(60)) return false;
        Stage.init();

        if (step(70)) return false;
        Stage.loadResources();
        if (step(80)) return false;
        if (step(90)) return false;
        if (step(100)) return false;

        return true;
    }

    private static boolean restoreAll() {
        if (step(10)) return false;
        if (step(20)) return false;
        // The option is saved before anything is rebuilt.
        saveState();

        if (step(30)) return false;
        if (step(40)) return false;

        registerResources();
        if (step(50)) return false;
        // Menus are discarded only when loadProgress is 100. Otherwise createMenus overwrites the
        // slots it builds and keeps the others, such as the overlay.
        if (loadProgress == 100) resetMenus();

        if (step(60)) return false;
        createMenus(false);

        if (step(70)) return false;
        if (step(80)) return false;
        Stage.reload();

        if (step(90)) return false;
        if (step(100)) return false;

        return true;
    }

    /**
     * The mode currently drawn and updated; only applyNextMode and requestMode change it.
     */
    private static int mode;
    /**
     * The screen that handed control to the menus; back, resume and resize decisions read it.
     */
    private static int sourceMode;

    private static final int TAP_KEY_CODE = 1;
    private static final int KEY_PRESS = 0;
    private static final int POINTER_PRESS = 3;

    private static int tickAccum;
    private static final int EVT_START = 2;
    private static final int EVT_INTERRUPT = 0;
    private static final int EVT_CONTINUE = 1;
    private static final int EVT_RESIZE = 4;

    private static int loadProgress;

    /**
     * Indexed by menu id, 0 to 28; slots that were never built stay null.
     */
    public static Menu[] menus;
    /**
     * Parent menu id for each menu, followed by back command 5.
     */
    public static int[] menuLinks;
    private static int pendingMenu;
    private static int activeMenu;
    private static final int MENU_MAIN = 2;
    private static final int MENU_OVERLAY = 10;
    private static final int MENU_EXTRA = 19;
    private static final int MENU_PLAY = 21;
    private static final int MENU_BOTS = 22;
    private static final int MENU_NAME = 24;
    private static final int MENU_COUNT = 29;

    /**
     * Index 0 holds the intro image and index 1 the splash image; each is set to null once shown.
     */
    private static Image[] splashes;
    private static boolean resumeFlag;

    private static boolean splashShown = false;
    private static int delay;

    // Kinds of results returned by a menu update
    private static final int RESULT_COMMAND = 0;
    private static final int RESULT_ITEM = 1;

    private static int selectedItem;
    private static boolean selectionPending;
    private static final int RGB_WHITE = 0xFFFFFF;
    private static final int RGB_BLACK = 0;
    private static String[][] labels;
    /**
     * Only index 0 is used: the progress bar percentage, and the 50 mark that the intro and splash
     * use as their started state.
     */
    private static int[] progressValues = new int[5];

    public static boolean truncated;

    private static boolean spare = false;

    /**
     * Mode waiting for applyNextMode; -1 when none is pending.
     */
    private static int nextMode;
    private static int cooldown = 0;  // Frames during which input is ignored after a menu change

    private static boolean transitioning = false;  // Blocks input and updates during transitions

    /**
     * True when the download screen was opened from the main menu, which decides where it returns.
     */
    private static boolean settingsOpen = false;

    private static boolean introDone;

    /**
     * Set by menu action 107 and cleared whenever a gameplay or overlay mode is entered.
     */
    private static boolean confirmPending;
    /**
     * When true, the game 2 stage keeps updating while the overlay is shown.
     */
    private static boolean holdFlag;

    /**
     * Remembers an overlay that goBack closed, so it can be reopened on returning to the game.
     */
    private static boolean overlayWasShown;
    private static boolean overlayActive;
}
