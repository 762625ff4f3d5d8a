/*
 * Runs a MIDlet's life on one full-screen canvas and a loop thread that calls tick about every 20
 * ms with the elapsed milliseconds, then asks for a repaint. Subclasses get keys through onKey
 * with event 0 pressed, 1 released, 2 repeated and 3 pointer, and life events through onEvent with
 * 0 hidden or paused, 1 shown or resumed, 2 first start and 4 size change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet shell: one full-screen canvas and a loop thread. Ticks, keys, events and paints all
 * run under one lock, so a screen never sees another half-way through a change.
 */
public abstract class AppHost extends MIDlet implements Runnable {
    private static AppHost instance;

    public boolean exitRequested;

    private final Object lock = new Object();
    private HostCanvas canvas;
    private long last;

    protected AppHost() {
        // The last host built becomes the one getInstance returns.
        instance = this;
    }

    public static AppHost getInstance() {
        return instance;
    }

    public abstract void onKey(int keyCode, int eventType);

    public abstract void onEvent(int eventType);

    public abstract void tick(int deltaMs);

    public abstract void paint(Graphics g);

    // A loaded mode starts its timing afresh, so the load time is not passed to the next tick.
    public void onModeReady() {
        last = System.currentTimeMillis();
    }

    protected void startApp() {
        // A second startApp is a resume: the canvas and thread already exist, so only event 1 is
        // sent.
        if (canvas != null) {
            synchronized (lock) {
                onEvent(1);
            }
            return;
        }
        canvas = new HostCanvas();
        // The game's Display class reads the canvas for size, game actions and repaint, so it is
        // set before the first event.
        Display.canvas = canvas;
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        synchronized (lock) {
            onEvent(2);
        }
        // Timed from here so the first tick's delta does not include the setup above.
        last = System.currentTimeMillis();
        new Thread(this).start();
    }

    protected void pauseApp() {
        synchronized (lock) {
            onEvent(0);
        }
    }

    public void destroyApp(boolean unconditional) {
        exitRequested = true;
    }

    public void run() {
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            // The delta is taken outside the lock, so a tick that waited for the lock still sees
            // the full gap since the previous one.
            int delta = (int) (now - last);
            last = now;
            synchronized (lock) {
                tick(delta);
            }
            // Repaint is requested outside the lock; the paint itself takes the lock in
            // HostCanvas.paint.
            canvas.repaint();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        notifyDestroyed();
    }

    private class HostCanvas extends Canvas {
        HostCanvas() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            synchronized (lock) {
                AppHost.this.paint(g);
            }
        }

        protected void keyPressed(int keyCode) {
            synchronized (lock) {
                Display.heldKey = keyCode;
                onKey(keyCode, 0);
            }
        }

        protected void keyRepeated(int keyCode) {
            synchronized (lock) {
                // Repeats are passed on only for the key last pressed and not yet released or
                // cleared by resetKeys.
                if (keyCode == Display.heldKey) {
                    onKey(keyCode, 2);
                }
            }
        }

        protected void keyReleased(int keyCode) {
            synchronized (lock) {
                Display.heldKey = 0;
                onKey(keyCode, 1);
            }
        }

        protected void pointerPressed(int x, int y) {
            synchronized (lock) {
                // Any touch is reported as key code 1 with event 3; the position is not passed on.
                onKey(1, 3);
            }
        }

        protected void hideNotify() {
            synchronized (lock) {
                onEvent(0);
            }
        }

        protected void showNotify() {
            synchronized (lock) {
                onEvent(1);
            }
        }

        protected void sizeChanged(int w, int h) {
            synchronized (lock) {
                onEvent(4);
            }
        }
    }
}
