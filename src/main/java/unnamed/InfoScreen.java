/*
 * Base state for screens painted by ScreenRenderer. It holds the window geometry that getWidth2
 * and getHeight2 use when the screen is windowed, a timer interval that startTimer can only
 * shorten, and a tick interval with its next due time. repaint refreshes only when this screen is
 * the renderer's current one, so a hidden screen never triggers painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen drawn by ScreenRenderer: it paints itself, takes keys and, with a timer interval, is
 * ticked. A windowed screen covers only its window and is drawn over its parent.
 */
public abstract class InfoScreen {
    public boolean windowed;
    public int windowX, windowY, windowWidth, windowHeight;
    /**
     * Milliseconds between ticks; 0 means no ticks.
     */
    public int timerInterval;
    /**
     * Stays -1 until setTimeoutTicks is called.
     */
    public int tickInterval = -1;
    public long nextTickTime;

    public int getWidth2() {
        return windowed ? windowWidth : ScreenRenderer.getScreenWidth();
    }

    public int getHeight2() {
        return windowed ? windowHeight : ScreenRenderer.getScreenHeight();
    }

    /**
     * Keeps the shortest interval asked for.
     */
    public void startTimer(int ms) {
        // Starting at 500, startTimer(200) sets 200 but startTimer(1000) keeps 500. An unset or 0
        // interval takes any value.
        if (timerInterval <= 0 || ms < timerInterval) {
            timerInterval = ms;
        }
    }

    public void updateCommandsLater() {
        repaint();
    }

    public void repaint() {
        if (ScreenRenderer.getCurrent() == this) {
            ScreenRenderer.getInstance().refresh();
        }
    }

    public void setTimeoutTicks(int ms) {
        tickInterval = ms;
        // Clears the due time and makes sure the timer runs at least this often.
        nextTickTime = 0;
        startTimer(ms);
    }

    public void setFullScreen(boolean full) {
    }

    public void setFixedSize(int x, int y, int width, int height) {
        windowX = x;
        windowY = y;
        windowWidth = width;
        windowHeight = height;
    }

    public abstract void paint(Graphics g);

    public abstract void handleKey(int key);

    public abstract void handleKeyInput(int key);

    public abstract void tick();
}
