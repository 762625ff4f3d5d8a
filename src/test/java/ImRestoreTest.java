import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ImServer;
import unnamed.AppBase;
import unnamed.AppContext;
import unnamed.ImClientMidlet;
import unnamed.ScreenRenderer;
import unnamed.Strings;

/**
 * A first run in another JVM signs alice in and exits without signing out; this JVM then starts
 * the client over the same file-backed record stores.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImRestoreTest {

    static int logins;

    /** The first run: sign in on aim, then Exit twice from the main list. */
    public static class FirstRun {
        public static void main(String[] args) {
            try {
                run(args[0]);
                // The exit status reports the run's outcome to the parent, which asserts 0.
                System.exit(0);
            } catch (Throwable e) {
                e.printStackTrace();
                System.exit(1);
            }
        }

        static void run(String jad) throws Exception {
            boot(jad);
            Emu.press(-5);
            ImAimTest.until("the login screen", () -> AppContext.state == 1 && ImAimTest.shows(Strings.get(1071)));
            ImAimTest.type("alice");
            Emu.press(-2);
            ImAimTest.type("alicepw");
            Emu.press(-2);
            Emu.press(-5);
            ImAimTest.until("the main list", () -> AppContext.state == 3 && AppContext.instance.mainScreen != null
                    && ScreenRenderer.getCurrent() == AppContext.instance.mainScreen.getScreen());
            // -7 from the main list and then -6 as the last key exit the MIDlet without signing
            // out, so the session stays in the stores.
            Emu.press(-7);
            Emu.lastKey(-6);
            ImAimTest.until("the end", () -> Emu.ended(ImClientMidlet.class));
        }
    }

    static void boot(String jad) throws Exception {
        // With --rms file the record stores live on disk, and both runs point user.home at the
        // same directory so they share them. The system class loader lets the tests read the
        // MIDlet's static fields.
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                ImClientMidlet.class.getName(), "--propertiesjad", jad});
        Emu.waitFor("the first screen", () -> ScreenRenderer.getCurrent() != null);
    }

    @BeforeClass
    public static void runTwice() throws Exception {
        // A fresh temporary home, so no record store from any other run is read.
        File home = Files.createTempDirectory("imhome").toFile();
        ImAimTest.server = ImAimTest.server(600, 0);
        File jad = ImAimTest.jad(ImAimTest.server);
        Process first = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), FirstRun.class.getName(),
                jad.getPath()).inheritIO().start();
        // The child gets up to 120 seconds; a timeout or a non-zero exit fails the setup.
        assertTrue(first.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());
        // Read now so a_ can compare it with the count after this JVM has started.
        logins = ImAimTest.count("Login-Request");
        // Set before boot so this JVM opens the stores the child wrote.
        System.setProperty("user.home", home.getPath());
        boot(jad.getPath());
    }

    @Test
    public void a_secondStartRestoresTheSessionWithoutLogin() throws Exception {
        ImAimTest.until("the main list", () -> AppContext.state == 3 && AppContext.instance.mainScreen != null
                && ScreenRenderer.getCurrent() == AppContext.instance.mainScreen.getScreen());
        // The first run made two Login-Requests, and the restarted client adds none.
        assertEquals(2, logins);
        assertEquals(logins, ImAimTest.count("Login-Request"));
        // Instead of a login, the restore shows up as a poll and more than one presence query
        // under alice's old session.
        ImAimTest.until("the restore requests", () -> ImAimTest.count("Polling-Request alice") > 0
                && ImAimTest.count("GetPresence-Request alice") > 1);
        assertTrue(AppContext.instance.connectionManager.buddyList.contains("bob"));
    }

    @Test
    public void b_unknownSessionLeadsToTheLoginScreen() throws Exception {
        int port = ImAimTest.server.getPort();
        ImAimTest.server.stop();
        ImServer restarted = ImAimTest.server(600, port);
        ImAimTest.server = restarted;
        // An empty logMessage call precedes the wait, as the UI tests do after changing the server
        // side.
        AppBase.current.logMessage("", null);
        // The error is string 1063 filled with code 604 and its text; -6 dismisses it and leads to
        // the login screen.
        ImAimTest.until("the error", () -> ImAimTest.shows(Strings.format(1063, new String[] {"604", "Invalid session"})));
        Emu.press(-6);
        ImAimTest.until("the login screen", () -> AppContext.state == 1 && ImAimTest.shows(Strings.get(1071)));
    }
}
