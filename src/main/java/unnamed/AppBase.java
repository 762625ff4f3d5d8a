/*
 * Provides the base for app states: abstract hooks that each subclass fills in, static state
 * shared by every instance, and a background idle timer. `ensureStarted` creates the shared
 * `Cache` when none exists, starts a short-lived runner thread and the timer thread, and resets
 * the idle clock. Both threads run this same object, and `run` tells them apart by which thread is
 * calling. The `pack*` helpers build `Object[]` requests whose slot 0 is a `Short` type code and
 * whose later slots carry arguments in a fixed order. `terminate` stops the timer, shuts down the
 * current state and the platform, and then notifies the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class AppBase implements Runnable
{
    /**
     * Set by `startThreads` on startup. `run` clears it after a 1 ms sleep, and `terminate` also
     * clears it.
     */
    private static Thread runnerThread;

    /**
     * Cleared by `disableExit`, after which `requestExit` returns without terminating.
     */
    private boolean active;

    public Display display;

    /**
     * Static, so it is shared by all instances; once true, later `ensureStarted` calls do not
     * start another runner thread unless `platform` is null again.
     */
    private static boolean started;

    public static MIDlet midlet;

    /**
     * `resetIdle`, `loadIdleLimit` and `terminate` call through this field, so it must be set
     * before `ensureStarted` runs.
     */
    public static AppBase current;

    public static Cache platform;

    public Object[] startArgs;

    private static Thread timerThread;

    /**
     * Compared against `currentTimeMillis` differences, so it is in milliseconds. It is clamped to
     * at least 0, and 0 turns idle detection off.
     */
    private static long idleLimit;

    /**
     * Set to -1 when an idle period ends; `checkIdle` skips work while it is not positive, until
     * `resetIdle` stores a new time.
     */
    private static long lastActivity;

    /**
     * Makes `setIdle(true)` fire once per idle period and `setIdle(false)` only after it.
     */
    private static boolean idleFired;

    private static boolean timersDisabled;

    /**
     * While true, `resetIdle` does not move `lastActivity`, so user activity cannot cancel an idle
     * period already signalled.
     */
    private static boolean paused;

    static
    {
        started = false;
        idleFired = false;
        timersDisabled = false;
        paused = false;
    }

    public abstract int getStateCode();

    public abstract int getNextState();

    public abstract int shutdown(boolean closeDisplay)
        throws MIDletStateChangeException;

    public boolean isSwitchAllowed(AppBase targetApp)
    {
        return true;
    }

    public AppBase()
    {
        active = true;
        startArgs = null;
    }

    /**
     * Returns true when a startup ran, meaning `platform` was null or no start had happened yet;
     * only then is `getNextState` called. The timer start and idle reset run on every call, and
     * `startTimer` creates a thread only if none exists.
     */
    public final synchronized boolean ensureStarted()
    {
        boolean startupRun = false;
        if (AppBase.platform == null)
        {
            startupRun = true;
            AppBase.platform = new Cache();
        }
        if (!AppBase.started)
        {
            startupRun = true;
        }
        startThreads(startupRun);
        if (startupRun)
        {
            getNextState();
        }
        return startupRun;
    }

    private void startThreads(boolean startup)
    {
        if (startup)
        {
            AppBase.started = true;
            AppBase.runnerThread = new Thread(this);
            AppBase.runnerThread.setPriority(Thread.MIN_PRIORITY);
            AppBase.runnerThread.start();
        }
        startTimer();
        resetIdle();
    }

    /**
     * Does nothing once `disableExit` has cleared `active`.
     */
    public final synchronized void requestExit()
    {
        if (!active)
        {
            return;
        }
        terminate();
    }

    public final synchronized void disableExit()
    {
        active = false;
    }

    /**
     * Steps run in order: stop the timer so no more idle callbacks occur, close the connection
     * manager when `current` is an `AppContext`, shut down `current`, stop the platform, then
     * notify the MIDlet. An exception is printed and ends the sequence, so the remaining steps are
     * skipped.
     */
    public final void terminate()
    {
        try
        {
            stopTimer();
            if (AppBase.runnerThread != null)
            {
                AppBase.runnerThread = null;
            }
            if (AppBase.current instanceof AppContext)
            {
                AppContext context = (AppContext)AppBase.current;
                if (context.connectionManager != null)
                {
                    context.connectionManager.close();
                }
            }
            if (AppBase.current != null)
            {
                AppBase.current.shutdown(true);
            }
            if (AppBase.platform != null)
            {
                AppBase.platform.stop();
            }
            if (AppBase.midlet != null)
            {
                AppBase.midlet.notifyDestroyed();
                AppBase.midlet.notifyDestroyed();
            }
        }
        catch (MIDletStateChangeException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on both threads. The timer thread stays in `timerLoop` until `timerThread` is cleared,
     * then returns because it is not `runnerThread`. The runner thread only sleeps 1 ms and clears
     * its own field.
     */
    public final void run()
    {
        try
        {
            Thread thread = Thread.currentThread();
            if (thread == AppBase.timerThread)
            {
                timerLoop();
            }
            if (thread != AppBase.runnerThread)
            {
                return;
            }
            Thread.sleep(1);
            AppBase.runnerThread = null;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public abstract int dispatch(Object[] state);

    public abstract void logMessage(String message, String detail);

    public abstract void switchTo(InfoScreen target, AppBase callback);

    /**
     * The short argument is not used, and nothing happens while `display` is null.
     */
    public void setDisplayable(Displayable displayable, short arg1)
    {
        if (display != null)
        {
            display.setCurrent(displayable);
        }
    }

    /**
     * The type codes used by these helpers are 0 display, 16 form, 2 empty, 11 list, 3 text, 13
     * store, 8 select, 9 open, 5 close, 6 pair and 7 ping; `packRequest` and `packTypedRequest`
     * take the code from the caller.
     */
    public static final Object[] packDisplayRequest(ScreenCallback callback)
    {
        Object[] displayArray = new Object[2];
        displayArray[0] = new Short((short)0);
        displayArray[1] = callback;
        return displayArray;
    }

    public static final Object[] packFormRequest(FormScreen form)
    {
        Object[] displayArray = new Object[2];
        displayArray[0] = new Short((short)16);
        displayArray[1] = form;
        return displayArray;
    }

    /**
     * Seven slots: type code, prompt, next state, a string, the boolean wrapped as `Boolean`, then
     * the state and context arrays.
     */
    public static final Object[] packDialogRequest(short request, String prompt, String nextState, String arg4,
        boolean arg5, Object[] state, Object[] context)
    {
        Object[] dialogArray = new Object[7];

        byte idx = 0;
        Short typeStamp = new Short(request);
        dialogArray[idx++] = typeStamp;
        dialogArray[idx++] = prompt;
        dialogArray[idx++] = nextState;
        dialogArray[idx++] = arg4;
        Boolean visibleStamp = new Boolean(arg5);
        dialogArray[idx++] = visibleStamp;
        dialogArray[idx++] = state;
        dialogArray[idx++] = context;
        return dialogArray;
    }

    public static final Object[] packEmptyRequest()
    {
        Object[] emptyArray = new Object[1];
        emptyArray[0] = new Short((short)2);
        return emptyArray;
    }

    public static final Object[] packListRequest(Object[] state)
    {
        Object[] listArray = new Object[2];
        listArray[0] = new Short((short)11);
        listArray[1] = state;
        return listArray;
    }

    /**
     * Six slots: code 3, prompt, next state, two wrapped booleans, then the state array.
     */
    public static final Object[] packTextRequest(String prompt, String nextState, boolean arg3, boolean arg4,
        Object[] state)
    {
        Object[] form = new Object[6];

        byte idx = 0;
        Short typeStamp = new Short((short)3);
        form[idx++] = typeStamp;
        form[idx++] = prompt;
        form[idx++] = nextState;
        Boolean requireStamp = new Boolean(arg3);
        form[idx++] = requireStamp;
        Boolean hideStamp = new Boolean(arg4);
        form[idx++] = hideStamp;
        form[idx++] = state;
        return form;
    }

    public static final Object[] packStoreRequest(String arg0, String arg1, Object[] state)
    {
        Object[] storeArray = new Object[4];

        byte idx = 0;
        Short typeStamp = new Short((short)13);
        storeArray[idx++] = typeStamp;
        storeArray[idx++] = arg0;
        storeArray[idx++] = arg1;
        storeArray[idx++] = state;
        return storeArray;
    }

    public static final Object[] packSelectRequest(Object[] state)
    {
        Object[] selectArray = new Object[2];
        selectArray[0] = new Short((short)8);
        selectArray[1] = state;
        return selectArray;
    }

    public static final Object[] packOpenRequest(String target, String path, Object[] state)
    {
        Object[] openArray = new Object[4];

        byte idx = 0;
        Short typeStamp = new Short((short)9);
        openArray[idx++] = typeStamp;
        openArray[idx++] = target;
        openArray[idx++] = path;
        openArray[idx++] = state;
        return openArray;
    }

    public abstract Object[] dispatchRequest(boolean arg, String target, String value, Object[] state);

    /**
     * Builds the same two-slot layout as `packTypedRequest`: the caller's code, then the state.
     */
    public static final Object[] packRequest(short type, Object[] state)
    {
        Object[] array = new Object[2];
        array[0] = new Short(type);
        array[1] = state;
        return array;
    }

    public static final Object[] packCloseRequest()
    {
        Object[] closeArray = new Object[1];
        closeArray[0] = new Short((short)5);
        return closeArray;
    }

    public static final Object[] packTypedRequest(short type, Object[] state)
    {
        Object[] typedArray = new Object[2];
        typedArray[0] = new Short(type);
        typedArray[1] = state;
        return typedArray;
    }

    public static final Object[] packPairRequest(Object[] arg0, Object[] arg1)
    {
        Object[] pairArray = new Object[3];

        byte idx = 0;
        Short typeStamp = new Short((short)6);
        pairArray[idx++] = typeStamp;
        pairArray[idx++] = arg0;
        pairArray[idx++] = arg1;
        return pairArray;
    }

    public static final Object[] packPingRequest()
    {
        Object[] pingArray = new Object[1];
        pingArray[0] = new Short((short)7);
        return pingArray;
    }

    public abstract void redraw();

    /**
     * Ignored while paused; otherwise it restarts the idle clock, re-arms `idleFired` and calls
     * `current.redraw()`.
     */
    public final void resetIdle()
    {
        if (!paused)
        {
            lastActivity = System.currentTimeMillis();
            idleFired = false;
            current.redraw();
        }
    }

    public final long getLastActivity()
    {
        return lastActivity;
    }

    public abstract void setIdle(boolean arg0);

    public abstract long getIdleTimeout();

    /**
     * A negative timeout from `current` becomes 0, which disables `checkIdle`.
     */
    private void loadIdleLimit()
    {
        AppBase.idleLimit = current.getIdleTimeout();
        if (AppBase.idleLimit < 0)
        {
            AppBase.idleLimit = 0;
        }
        idleFired = false;
    }

    /**
     * The limit is read only when the thread is created, so later changes to `getIdleTimeout` take
     * effect only after the timer is stopped and started again.
     */
    private void startTimer()
    {
        if (AppBase.timerThread == null)
        {
            loadIdleLimit();
            AppBase.timerThread = new Thread(this);
            AppBase.timerThread.setPriority(Thread.MIN_PRIORITY);
            AppBase.timerThread.start();
        }
    }

    /**
     * Clears the field first so the loop condition fails, then notifies to wake the `wait(1000)`
     * early instead of letting it run out its second.
     */
    public final void stopTimer()
    {
        if (AppBase.timerThread != null)
        {
            AppBase.timerThread = null;
            synchronized (this)
            {
                notify();
            }
        }
    }

    /**
     * Checks idleness about once a second; an interrupted or failed wait just goes on to the next
     * pass.
     */
    public final void timerLoop()
    {
        while (AppBase.timerThread != null)
        {
            checkIdle();
            synchronized (this)
            {
                try
                {
                    wait(1000);
                }
                catch (Exception e)
                {
                    continue;
                }
            }
        }
    }

    /**
     * Unpausing also re-arms `idleFired`, so the next idle timeout can signal again.
     */
    public final void setPaused(boolean arg0)
    {
        paused = arg0;
        if (!paused)
        {
            idleFired = false;
        }
    }

    /**
     * Example with a 30000 ms limit: at 31000 ms after the last activity the delta passes the
     * limit, so the state is paused and `setIdle(true)` is called. Once the delta passes 90000 ms
     * (limit + 60000), it unpauses, calls `setIdle(false)` and sets `lastActivity` to -1, which
     * halts checks until `resetIdle`.
     */
    public final void checkIdle()
    {
        if (timersDisabled)
        {
            return;
        }

        if ((idleLimit > 0) && (lastActivity > 0))
        {
            long currentTime = System.currentTimeMillis();
            long idleDelta = currentTime - lastActivity;
            if ((idleDelta > idleLimit) && !idleFired)
            {
                paused = true;
                setIdle(true);
                idleFired = true;
                return;
            }
            if ((idleDelta > (idleLimit + 60000)) && idleFired)
            {
                paused = false;
                setIdle(false);
                idleFired = false;
                lastActivity = -1;
            }
        }
    }

    public abstract void onChar(char arg0);

    public abstract String getTitle();

    /**
     * Removes only the first occurrence of the character, then appends one copy. For "abca" with
     * 'a' the result is "bca" + 'a' = "bcaa"; for "xyz" with 'a' it is "xyza". A null source
     * throws `NullPointerException`.
     */
    public final String moveCharToEnd(String source, char target)
    {
        String result = source;
        int pos = source.indexOf(target);
        if (pos >= 0)
        {
            result = new StringBuffer().append(source.substring(0, pos)).append(source.substring(pos + 1)).toString();
        }
        result = new StringBuffer().append(result).append(target).toString();
        return result;
    }
}
