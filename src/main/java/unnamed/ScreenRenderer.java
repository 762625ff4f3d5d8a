/*
 * Singleton full-screen canvas that paints, feeds keys to and ticks the InfoScreen last passed to
 * show. Two threads share its static state: the event thread runs paint, the key handlers and the
 * ticker, while the timer thread wakes at most every 250 ms, repaints, and queues the ticker
 * through callSerially once the current screen's timerInterval has passed. handling lets show tell
 * an alert closing itself from other code replacing it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The one Canvas of the client. It paints the current InfoScreen (a windowed form over its
 * parent), hands it the keys and ticks it every timerInterval ms on the event thread.
 */
public final class ScreenRenderer extends Canvas implements Runnable {
    private static ScreenRenderer instance;
    private static InfoScreen current;
    /** Asked for while an alert was up; shown when the alert ends. */
    private static InfoScreen held;
    /** The screen whose key or tick runs now. */
    private static InfoScreen handling;
    private Thread timer;
    private InfoScreen tickedScreen;
    private long lastTick;
    private boolean tickQueued;
    private int hiddenChecks;

    private final Runnable ticker = new Runnable() {
        public void run() {
            // Cleared first so the timer thread may queue the next tick; current is read again
            // because the screen may have changed since queuing.
            tickQueued = false;
            InfoScreen screen = current;
            if (screen != null && screen.timerInterval > 0) {
                handling = screen;
                screen.tick();
                handling = null;
                repaint();
            }
        }
    };

    private ScreenRenderer() {
        // the forms draw their own soft keys, so the raw soft key codes must reach them
        setFullScreenMode(true);
    }

    public static synchronized ScreenRenderer getInstance() {
        if (instance == null) {
            instance = new ScreenRenderer();
        }
        return instance;
    }

    public static void show(InfoScreen screen) {
        InfoScreen up = current;
        // an alert stays until its timeout or a key, as a MIDP alert does; a screen asked for
        // meanwhile by other code comes after it
        if (screen != up && up instanceof FormScreen && ((FormScreen) up).listener instanceof DialogScreen
                && ((DialogScreen) ((FormScreen) up).listener).isAlert()) {
            // Example: with an alert up, a reply handler calling show(list) only holds list. When
            // the alert's own key handler then calls show(previous), the held list is shown
            // instead; a later hold overwrites an earlier one.
            if (handling != up) {
                held = screen;
                return;
            }
            if (held != null) {
                screen = held;
                held = null;
            }
        }
        ScreenRenderer canvas = getInstance();
        current = screen;
        Display display = AppBase.current.display;
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        canvas.refresh();
        canvas.startTicks();
    }

    public static InfoScreen getCurrent() {
        return current;
    }

    public static int getScreenWidth() {
        return getInstance().getWidth();
    }

    public static int getScreenHeight() {
        return getInstance().getHeight();
    }

    public void refresh() {
        repaint();
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setClip(0, 0, width, height);
        InfoScreen screen = current;
        if (screen == null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            return;
        }
        if (screen instanceof FormScreen) {
            FormScreen parent = ((FormScreen) screen).parentScreen;
            if (screen.windowed && parent != null) {
                parent.paint(g);
                // The parent's paint may leave a translation and clip behind; both go back to the
                // full canvas so the windowed form draws in screen coordinates over it.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.setClip(0, 0, width, height);
            }
        }
        screen.paint(g);
    }

    protected void keyPressed(int key) {
        InfoScreen screen = current;
        if (screen != null) {
            // Set during the handler so a show called from it counts as this screen's own switch.
            handling = screen;
            screen.handleKey(key);
            handling = null;
        }
        repaint();
        AppBase.current.resetIdle();
    }

    protected void keyRepeated(int key) {
        InfoScreen screen = current;
        if (screen != null) {
            handling = screen;
            screen.handleKeyInput(key);
            handling = null;
        }
        repaint();
        AppBase.current.resetIdle();
    }

    /**
     * This and the stop check in run lock the canvas, so a thread about to stop either sees the
     * reset count and goes on, or has already cleared timer and a new thread starts here.
     */
    private synchronized void startTicks() {
        hiddenChecks = 0;
        if (timer == null) {
            timer = new Thread(this);
            timer.start();
        }
    }

    /**
     * Repaints four times a second and ticks the current screen while the canvas is shown. Ends
     * after two seconds without the canvas on the display; show starts it again.
     */
    public void run() {
        while (true) {
            InfoScreen screen = current;
            int interval = screen == null ? 0 : screen.timerInterval;
            try {
                // Example: timerInterval 100 wakes ten times a second; 0, 250 or 1000 wake every
                // 250 ms.
                Thread.sleep(interval > 0 && interval < 250 ? interval : 250);
            } catch (InterruptedException e) {
            }
            if (!isShown()) {
                synchronized (this) {
                    // The count resets only in startTicks, not when the canvas shows again, so it
                    // counts all hidden wakeups since the last show.
                    if (++hiddenChecks > 8) {
                        timer = null;
                        return;
                    }
                }
                continue;
            }
            // what other threads change (chat lines, presence, progress) shows within one cycle
            repaint();
            screen = current;
            long now = System.currentTimeMillis();
            // A newly current screen starts its interval now, so its first tick comes a full
            // timerInterval after it appears.
            if (screen != tickedScreen) {
                tickedScreen = screen;
                lastTick = now;
            }
            // tickQueued keeps at most one ticker waiting in the event queue.
            if (screen != null && screen.timerInterval > 0 && now - lastTick >= screen.timerInterval && !tickQueued) {
                lastTick = now;
                tickQueued = true;
                AppBase.current.display.callSerially(ticker);
            }
        }
    }
}
