/*
 * Holds the transport and a single low-priority timer thread that calls Session.runTimedChecks
 * once per interval. addListener starts the timer, setRefreshInterval changes its period, and stop
 * ends it and clears the transport queues.
 */
package unnamed;

/**
 * The platform services of the running client: the transport, and the engine timer that lets
 * the session send its periodic requests (roster, polling, keep-alive).
 */
public final class Cache {
    public HttpTransport transport = HttpTransport.getInstance(AppContext.instance);
    private Session listener;
    private BackgroundTask timer;
    private int interval;

    public Cache() {
        // Setting 27 gives the period in ms; zero or a negative value falls back to 5000.
        interval = AppConfig.getIntSetting((short) 27);
        if (interval <= 0) {
            interval = 5000;
        }
    }

    /**
     * Starts the timer on the first call; it calls the session once per interval.
     */
    public final synchronized void addListener(Session session) {
        // A later call only swaps the session that the running timer calls.
        listener = session;
        if (timer != null) {
            return;
        }
        timer = new BackgroundTask(0) {
            public void run() {
                while (!stopped) {
                    pause(interval);
                    // stop wakes the pause, so this check ends the loop without making one more
                    // call.
                    if (stopped) {
                        break;
                    }
                    // Any throwable from the session is swallowed, so one failing check does not
                    // end the timer thread.
                    try {
                        Session s = listener;
                        if (s != null) {
                            s.runTimedChecks();
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        };
        Thread thread = new Thread(timer);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Takes effect from the next tick; values below 1 are ignored.
     */
    public final void setRefreshInterval(int ms) {
        if (ms > 0) {
            interval = ms;
        }
    }

    public final synchronized void stop() {
        if (timer != null) {
            timer.stop();
            // Cleared so that a following addListener starts a new timer.
            timer = null;
        }
        transport.clearQueues(true);
    }
}
