/*
 * Starts one MIDlet inside the emulator's headless launcher in the test's own JVM and then drives
 * it from the test thread. jad writes the edited descriptor that boot reads, so jad must run
 * first. Keys and commands go through the current MIDlet's DisplayAccess. idle queues a marker
 * with callSerially so a caller can wait until the event thread has handled everything queued
 * before it. captureOut copies System.out into a shared buffer that printed reads back under the
 * Emu class lock, and waitFor and ended poll for conditions that other threads make true.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Boots one MIDlet headless in the test's JVM and drives it as the keypad does. */
public final class Emu {

    /**
     * Holds everything written to System.out since captureOut; it stays null until then, so
     * captureOut must run before printed.
     */
    private static ByteArrayOutputStream out;

    private Emu() {
    }

    /** A temp copy of suite.jad: pairs of (old text, new text); a line "key:" with new text null is dropped. */
    public static File jad(String... edits) throws Exception {
        // Reads suite.jad relative to the working directory and edits it as one string.
        String text = new String(Files.readAllBytes(Paths.get("suite.jad")), StandardCharsets.UTF_8);
        for (int i = 0; i < edits.length; i += 2) {
            // With a null new text, the old text is used as a regex anchored at line starts in
            // multiline mode, and each whole line it starts is removed with its newline; for
            // example jad("key:", null) drops every line that begins with "key:". Otherwise each
            // literal occurrence is replaced. An odd number of edits throws
            // ArrayIndexOutOfBoundsException on the last pair.
            text = edits[i + 1] == null ? text.replaceAll("(?m)^" + edits[i] + ".*\n", "")
                    : text.replace(edits[i], edits[i + 1]);
        }
        // Each call writes its own temp file, which is deleted when the JVM exits.
        File f = File.createTempFile("suite", ".jad");
        f.deleteOnExit();
        try (OutputStream o = new FileOutputStream(f)) {
            o.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    public static void boot(Class<?> midlet, File jad) {
        // The record store is kept in memory and the MIDlet is loaded with the system class
        // loader, the same loader that loads the test classes that read its static fields.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                midlet.getName(), "--propertiesjad", jad.getPath()});
    }

    /** From now on System.out is also kept, for {@link #printed}. */
    public static synchronized void captureOut() {
        // Only the first call installs the copy. Later calls keep the same buffer, so captured
        // text builds up across test classes in one JVM.
        if (out == null) {
            out = new ByteArrayOutputStream();
            final PrintStream real = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    // Each byte goes to the real stream first and then into the buffer under the
                    // Emu class lock, which printed also takes. While a test holds that lock, any
                    // thread that prints is blocked here.
                    real.write(b);
                    synchronized (Emu.class) {
                        out.write(b);
                    }
                }
            }, true));
        }
    }

    /**
     * Returns all output captured so far, decoded as UTF-8.
     */
    public static synchronized String printed() {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static int count(String text, String part) {
        int n = 0;
        // Each search resumes one character past the previous match, so overlapping matches count.
        // For count("aaa", "aa"), matches are found at 0 and 1, and the search from 2 returns -1,
        // so the result is 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    public static DisplayAccess access() {
        // Always goes through the MIDlet currently registered with the bridge, so helpers act on
        // whatever MIDlet is running now.
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Delivers a key as the keypad does, waits until it is handled, then until the screen is painted. */
    public static void press(int code) throws Exception {
        DisplayAccess access = access();
        // Pressed and then released, as a real keypad sends them.
        access.keyPressed(code);
        access.keyReleased(code);
        // The key is handled first, and only then are repaints serviced. Repaint requests made
        // while handling the key exist only after that handling has run.
        idle(access.getDisplay());
        access.serviceRepaints();
    }

    /** A key after which the MIDlet ends: delivered without waiting for the event thread, which may be gone. */
    public static void lastKey(int code) {
        // Skips idle because a callSerially marker queued after the MIDlet has ended might never
        // run, and idle would then fail after 10 s.
        DisplayAccess access = access();
        access.keyPressed(code);
        access.keyReleased(code);
    }

    /** Waits until the event thread has handled what is queued before this call. */
    public static void idle(Display display) throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        // The runnable runs on the event thread after events already queued, so when the latch is
        // released, those events have been handled.
        display.callSerially(new Runnable() {
            public void run() {
                latch.countDown();
            }
        });
        // After 10 s without the marker running, the wait fails with an AssertionError instead of
        // hanging the test.
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread busy");
        }
    }

    public static Object field(Object obj, String name) throws Exception {
        // A Class argument reads a static field of that class, and any other object reads an
        // instance field of its runtime class.
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        // getDeclaredField only sees fields declared on one class, so the search walks up the
        // superclasses until the name is found.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj instanceof Class ? null : obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Thrown only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /** Polls up to 10 s; fails when the condition never holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 10000, condition);
    }

    /** Polls every 50 ms up to ms; fails when the condition never holds. */
    public static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // A condition that returns null or false counts as not yet true, and an exception from it
        // ends the wait at once. The condition is checked before the deadline, so one that already
        // holds returns without sleeping.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** True once the current MIDlet is no longer an instance of the given class. */
    public static boolean ended(Class<?> midlet) {
        // Once the MIDlet has exited, the bridge holds another MIDlet or none; isInstance(null) is
        // false, so both cases count as ended.
        return !midlet.isInstance(MIDletBridge.getCurrentMIDlet());
    }
}
