/*
 * Base for worker loops: a subclass's run calls pause between steps and checks stopped, while
 * other threads call wake or stop. Both pause and wake synchronize on the task object.
 */
package unnamed;

/**
 * A worker loop run on its own thread. pause waits until the time is up or wake is called; a wake
 * that comes while the worker is busy makes its next pause return at once.
 */
public abstract class BackgroundTask implements Runnable {
    protected int type;
    public volatile boolean stopped = false;
    public long startTime = 0;
    private boolean woken = false;

    public BackgroundTask(int type) {
        this.type = type;
    }

    /**
     * 0 waits until woken.
     */
    public final synchronized void pause(int ms) {
        // The wait is skipped when woken is already set, so a wake that came earlier is not lost.
        if (!woken && !stopped) {
            try {
                wait(ms);
            } catch (InterruptedException e) {
            }
        }
        // Cleared on every return, so one wake cuts short only one pause.
        woken = false;
    }

    public final synchronized void wake() {
        woken = true;
        notifyAll();
    }

    public final void stop() {
        stopped = true;
        wake();
    }

    public abstract void run();
}
