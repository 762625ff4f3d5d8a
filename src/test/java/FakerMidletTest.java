/*
 * Boots the client once against a ContentServer that serves a temp copy of stubs/data/content,
 * then walks its screens in name order. Each test starts on the screen the previous one left, so
 * tests can't run alone or be reordered, and renaming one changes when it runs (n_ runs before
 * o_). Helpers wait for a titled screen or alert, run commands on the event thread, and count the
 * server's logged requests by substring. Some state carries from test to test: the topic cache,
 * the token, call credits, the ratings file and the captured output. captureOut runs before boot
 * so that the client's printed SMS lines land in Emu's buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.moderati.j2me.FakerMidlet;

import stubs.ContentServer;
import unnamed.BaseItem;
import unnamed.BaseItem2;
import unnamed.Display2;
import unnamed.ImageLoader;
import unnamed.LoadingCanvas;
import unnamed.MediaPreviewCanvas;
import unnamed.MenuListScreen;
import unnamed.NetworkThread;
import unnamed.RatingBar;
import unnamed.SelectionList;
import unnamed.SmsSender;
import unnamed.TextFieldItem;

/** The content client booted once against the content stand-in; the methods take its jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FakerMidletTest {

    static ContentServer server;
    static File data;
    static FakerMidlet midlet;
    static Display display;

    @BeforeClass
    public static void boot() throws Exception {
        Emu.captureOut();
        data = Files.createTempDirectory("content").toFile();
        // Files.walk lists the root first and each directory before its contents, so folders exist
        // before their files are copied. The root maps to the temp directory itself, which already
        // exists and is skipped.
        for (Path p : Files.walk(Paths.get("stubs/data/content")).toArray(Path[]::new)) {
            Path to = data.toPath().resolve(Paths.get("stubs/data/content").relativize(p).toString());
            if (!Files.exists(to)) {
                Files.copy(p, to);
            }
        }
        // Port 0 lets the server choose a free port, which getPort then reports.
        server = new ContentServer(0, data);
        server.start();
        Emu.boot(FakerMidlet.class,
                Emu.jad("127.0.0.1:8107/content", "127.0.0.1:" + server.getPort() + "/content"));
        Emu.waitFor("the display", () -> ImageLoader.display != null);
        display = ImageLoader.display;
        midlet = (FakerMidlet) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return display.getCurrent();
    }

    /** Waits for a Display2 of that title, focused and painted. */
    static Display2 screen(String title) throws Exception {
        // Waits for a Display2 with that title that has a focused item, which shows it is laid out
        // and current, not merely created.
        Emu.waitFor(title, () -> current() instanceof Display2 && title.equals(current().getTitle())
                && ((Display2) current()).activeContainer.focusedIndex != -1);
        return (Display2) current();
    }

    static Alert alert(String text) throws Exception {
        // An alert's string may be null, so it is checked before contains.
        Emu.waitFor("alert " + text, () -> current() instanceof Alert && ((Alert) current()).getString() != null
                && ((Alert) current()).getString().contains(text));
        return (Alert) current();
    }

    static void dismiss(String text) throws Exception {
        // Waits for the alert containing the text, then dismisses it on the event thread.
        run(Alert.DISMISS_COMMAND, alert(text));
    }

    /** Runs a command on the event thread, as the phone does; also for FakerMidletRulesTest. */
    static void run(Command c, Displayable d) throws Exception {
        // Queues the command on the event thread, as a soft key does, and then waits until it and
        // everything queued before it have run.
        Emu.access().getDisplay().callSerially(() -> Emu.access().commandAction(c, d));
        Emu.idle(Emu.access().getDisplay());
    }

    @SuppressWarnings("unchecked")
    static Vector<Command> commands(Displayable d) throws Exception {
        // getDeclaredMethod finds getCommands whatever its access, and setAccessible lets the test
        // call it.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<Command>) m.invoke(d);
    }

    /** Runs the command of that label on the current screen, as its soft key does. */
    static void cmd(String label) throws Exception {
        Displayable d = current();
        // The first command with a matching label runs; with none, the AssertionError names the
        // screen's title.
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                run(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    static String text(Display2 s, int row) {
        // Reads the value text of the item at that row; label reads its label text block instead.
        return ((BaseItem) s.activeContainer.itemArray[row]).getText();
    }

    static String label(Display2 s, int row) {
        return s.activeContainer.itemArray[row].textBlock.getText();
    }

    static int count(String request) {
        int n = 0;
        // Matches by substring, so a short key such as "aid=11" counts every menu fetch.
        for (String r : server.requests()) {
            n += r.contains(request) ? 1 : 0;
        }
        return n;
    }

    static void waitRequest(String request) throws Exception {
        Emu.waitFor(request, () -> count(request) > 0);
    }

    static MenuListScreen page(String title) throws Exception {
        return (MenuListScreen) screen(title);
    }

    @Test
    public void a_startShowsHomeUnderTheWelcome() throws Exception {
        Alert welcome = alert("Welcome to the content client.");
        // The message of the day is appended to the welcome text after a newline.
        assertTrue(welcome.getString().contains("\nMessage of the day: a new quiz is up."));
        assertEquals("t-4f2a9c", FakerMidlet.token);
        // Start-up fetches menus 2 and 3 in one request, logged with the token after a space.
        waitRequest("/content?aid=11&mid=2-3&uid=u100 token=t-4f2a9c");
        Emu.waitFor("the sub-menus", () -> midlet.topicCache.containsKey("m2") && midlet.topicCache.containsKey("m3"));
        dismiss("Welcome");
        Display2 home = screen("Home");
        assertSame(FakerMidlet.homeScreen, home);
        assertEquals("Tones", text(home, 0));
        assertEquals("Tone of the week", text(home, 3));
        // Home is the shared home screen with four entries, the last being "Tone of the week".
        assertEquals(4, ((SelectionList) home).size());
    }

    @Test
    public void b_subMenusOpenFromTheCacheOrTheServer() throws Exception {
        // The fire key opens Tones from the cache, so the count of aid=11 requests stays at 1, the
        // start-up fetch.
        Emu.press(-5);
        assertEquals("Tone of the week", text(screen("Tones"), 0));
        assertEquals(1, count("aid=11"));
        cmd("Back");
        screen("Home");
        Emu.press('3');
        screen("Quiz corner");
        // Quiz corner is not cached, so it costs exactly one request for menu 8.
        assertEquals(1, count("aid=11&mid=8&uid=u100"));
        cmd("Back");
        screen("Home");
    }

    @Test
    public void c_pageTabsWrapAndStarGoesHome() throws Exception {
        Emu.press('4');
        MenuListScreen page = page("Tone of the week");
        assertEquals(1, count("aid=12&uid=u100&pid=20"));
        assertEquals("Tone", label(page, 0));
        // The page has two tabs: -4 goes from 0 to 1, then wraps back to 0, and -3 goes forward to
        // 1 again.
        Emu.press(-4);
        assertEquals(1, page.getSelectedIndex());
        Emu.press(-4);
        assertEquals(0, page.getSelectedIndex());
        Emu.press(-3);
        assertEquals(1, page.getSelectedIndex());
        // '*' returns to Home from the page, and '4' reopens the page for the next test.
        Emu.press('*');
        screen("Home");
        Emu.press('4');
        page("Tone of the week");
    }

    @Test
    public void d_previewFetchesTheMedia() throws Exception {
        cmd("Preview");
        Emu.waitFor("the preview", () -> Emu.field(midlet, "preview") instanceof MediaPreviewCanvas);
        waitRequest("/media/tone.wav");
        // No sound device here: the player fails at once and the page comes back under the error.
        Emu.waitFor("the page", () -> current() instanceof Alert || current() instanceof MenuListScreen);
        if (current() instanceof Alert) {
            run(Alert.DISMISS_COMMAND, current());
        }
        page("Tone of the week");
    }

    @Test
    public void e_starsAreRatedOnTheBar() throws Exception {
        MenuListScreen page = page("Tone of the week");
        // Key -2 moves focus down to the rating bar. The two -4 presses then set two stars and
        // leave the page's tab at 0, because they go to the bar.
        Emu.press(-2);
        RatingBar bar = (RatingBar) page.activeContainer.focusedItem;
        Emu.press(-4);
        Emu.press(-4);
        assertEquals(2, bar.rating);
        assertEquals(0, page.getSelectedIndex());
        cmd("Rate");
        dismiss("Rating saved. Average 2 of 5");
        waitRequest("aid=3&uid=u100&cid=201&r=2");
        // The server writes the rating as content id, user and stars, separated by '|'.
        assertEquals("201|u100|2", new String(Files.readAllBytes(new File(data, "ratings.txt").toPath())).trim());
        // Moves focus back up so the next test starts as the page opened.
        Emu.press(-1);
    }

    @Test
    public void f_smsGoesToTheTypedNumber() throws Exception {
        page("Tone of the week");
        cmd("Send to a friend");
        Display2 form = screen("Send to a friend");
        TextFieldItem field = (TextFieldItem) form.activeContainer.focusedItem;
        for (char c : "55501239".toCharArray()) {
            Emu.press(c);
        }
        // Nine digits typed, and -8 removes the last one, leaving "5550123".
        Emu.press(-8);
        assertEquals("5550123", field.getText());
        cmd("Send");
        String sms = "SMS to 5550123: Tone http://127.0.0.1:" + server.getPort() + "/media/tone.wav";
        Emu.waitFor(sms, () -> Emu.printed().contains(sms));
        // Waits until the sender is idle again so that the next send is not dropped.
        Emu.waitFor("the sender", () -> !(Boolean) Emu.field(SmsSender.getInstance(), "sending"));
        page("Tone of the week");
        cmd("Send to a friend");
        screen("Send to a friend");
        // Sending from a fresh form with no number is expected to give an error alert.
        cmd("Send");
        // alert("") matches any alert with text, since every string contains "".
        assertEquals("Send Sms Error", alert("").getTitle());
        run(Alert.DISMISS_COMMAND, current());
        page("Tone of the week");
        // A second send while the first is still sending is dropped; the first goes as asked.
        Emu.waitFor("the sender", () -> !(Boolean) Emu.field(SmsSender.getInstance(), "sending"));
        synchronized (Emu.class) { // the first message waits here to be printed, so it is still sending
            // While this thread holds Emu's lock, the first message's print blocks inside Emu's
            // copy of System.out, so the sender is still sending when the second call arrives.
            SmsSender.getInstance().send("5550001", "one");
            SmsSender.getInstance().send("5550002", "two");
        }
        // "555000" matches either message, so the wait ends on whichever one printed.
        Emu.waitFor("an sms", () -> Emu.printed().contains("SMS to 555000"));
        Emu.waitFor("the sender", () -> !(Boolean) Emu.field(SmsSender.getInstance(), "sending"));
        assertTrue(Emu.printed().contains("SMS to 5550001: one"));
        assertFalse(Emu.printed().contains("5550002"));
    }

    @Test
    public void g_callsTakeCreditsUntilNoneAreLeft() throws Exception {
        page("Tone of the week");
        cmd("Schedule call");
        // Credits go 2, then 1, then 0, and the third call gets a warning instead.
        dismiss("Call scheduled. Credits left: 1");
        page("Tone of the week");
        cmd("Schedule call");
        dismiss("Call scheduled. Credits left: 0");
        page("Tone of the week");
        cmd("Schedule call");
        assertEquals(AlertType.WARNING, alert("No credits left").getType());
        run(Alert.DISMISS_COMMAND, current());
        // All three calls reach the server, including the one refused for lack of credits.
        assertEquals(3, count("aid=7&uid=u100&cid=201"));
    }

    @Test
    public void h_saveListsTheNames() throws Exception {
        page("Tone of the week");
        cmd("Save");
        // The names follow the result on the same thread: wait for both before dismissing.
        Emu.waitFor("the names", () -> Emu.field(midlet, "account") != null);
        dismiss("Saved");
        Display2 names = screen("Names");
        assertEquals("Tone", text(names, 0));
        cmd("Back");
        page("Tone of the week");
    }

    @Test
    public void i_relatedPageOpensOnFire() throws Exception {
        // -4 moves to the page's other tab, and the fire key opens the related page, id 30.
        Emu.press(-4);
        Emu.press(-5);
        page("Story of the day");
        assertEquals(1, count("aid=12&uid=u100&pid=30"));
    }

    @Test
    public void j_commentsPageByFive() throws Exception {
        cmd("Comments");
        Display2 comments = screen("Comments");
        // Comments are requested five at a time: l is the limit and o the offset.
        assertEquals(1, count("aid=16&uid=u100&pid=30&l=5&o=0"));
        assertEquals(5, comments.activeContainer.count());
        // The newest comment comes first, so of six comments the first screen starts with the
        // sixth.
        assertEquals("fay 2024-06-06 09:00", label(comments, 0));
        assertEquals("Sixth comment", text(comments, 0));
        cmd("More");
        // Both screens share the title Comments, so the wait also needs the current screen to be a
        // different one.
        Emu.waitFor("o=5", () -> count("&o=5") == 1 && current() != comments);
        Display2 more = screen("Comments");
        assertEquals(1, more.activeContainer.count());
        // The second page, at offset 5, holds only the oldest comment.
        assertEquals("First comment", text(more, 0));
        cmd("Back");
        page("Story of the day");
    }

    @Test
    public void k_addedCommentHeadsTheComments() throws Exception {
        cmd("Add comment");
        Display2 form = screen("Add comment");
        // Fire on the focused field opens a TextBox for editing.
        Emu.press(-5);
        Emu.waitFor("the text box", () -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        box.setString("Nice story");
        run(ImageLoader.okCommand, box);
        // OK returns to the same form object, not a new one.
        assertSame(form, screen("Add comment"));
        cmd("Send");
        dismiss("Comment posted");
        // The space in the comment is sent encoded as %20.
        waitRequest("aid=17&uid=u100&pid=30&c=Nice%20story");
        screen("Add comment");
        cmd("Back");
        page("Story of the day");
        cmd("Comments");
        Display2 comments = screen("Comments");
        assertEquals("Nice story", text(comments, 0));
        // The posted comment now heads the list, under the label of the test user "tester".
        assertEquals("tester", label(comments, 0).split(" ")[0]);
        cmd("Back");
    }

    @Test
    public void l_quizShowsTheVerdictAndPercents() throws Exception {
        Emu.press(-4);
        Emu.press(-5);
        page("Quiz of the week");
        cmd("Answer");
        screen("Which colour is the sky?");
        Emu.press(-5);
        Display2 quiz = screen("Quiz");
        // Answering with the first choice sends a=1 for quiz 401.
        assertEquals(1, count("aid=13&uid=u100&cid=401&a=1"));
        assertTrue(text(quiz, 1).startsWith("Right"));
        int sum = 0;
        for (int i = 2; i < 5; i++) {
            sum += Integer.parseInt(text(quiz, i).replace("%", ""));
        }
        // Rows 2 to 4 each hold a percentage; their sum may be off by 1 from rounding.
        assertEquals(100, sum, 1);
        assertEquals("Blue", label(quiz, 2));
        cmd("Back");
        page("Quiz of the week");
        // Returns to Home, where the next test starts.
        Emu.press('*');
    }

    @Test
    public void m_accountAndMyCallsShowTheCalls() throws Exception {
        screen("Home");
        cmd("Account");
        Display2 account = screen("Account");
        assertEquals("Credits", label(account, 2));
        // Credits show 0 after the three calls in g_.
        assertEquals("0", text(account, 2));
        assertEquals("Tone", text(account, 7));
        assertEquals("scheduled 201", text(account, 8));
        cmd("Back");
        screen("Home");
        cmd("My calls");
        Display2 calls = screen("My calls");
        assertEquals("Tone", text(calls, 0));
        assertEquals("0", text(calls, 2));
        assertEquals("no credits", text(calls, 3));
        cmd("Back");
        screen("Home");
    }

    @Test
    public void o_cancelHandsOverToAFreshThread() throws Exception {
        String url = FakerMidlet.baseUrl;
        NetworkThread old = midlet.networkThread;
        // This socket accepts the connection but never answers, so the Account request hangs until
        // Cancel.
        try (ServerSocket silent = new ServerSocket(0)) {
            FakerMidlet.baseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/content";
            cmd("Account");
            Socket accepted = silent.accept();
            cmd("Cancel");
            // Cancel must leave a new NetworkThread in place of the one blocked on the silent
            // socket.
            assertNotSame(old, midlet.networkThread);
            // Closing the accepted socket ends the old thread's read.
            accepted.close();
        }
        // The address is restored before dismissing, so later requests reach the ContentServer
        // again.
        FakerMidlet.baseUrl = url;
        dismiss("Connection was canceled!");
        screen("Home");
    }

    @Test
    public void n_aRefusedRequestAfterStartIsAParserError() throws Exception {
        // With a token the server does not accept, the request is refused and shown as a parser
        // error warning.
        FakerMidlet.token = "wrong";
        cmd("Account");
        Alert error = alert("Oops, we can't find that file.");
        assertEquals("Parser error", error.getTitle());
        assertEquals(AlertType.WARNING, error.getType());
        // The token is restored before dismissing so that later tests are accepted.
        FakerMidlet.token = "t-4f2a9c";
        run(Alert.DISMISS_COMMAND, error);
        screen("Home");
    }

    /** The threads inside the loading screen's loop. */
    static int loadingThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                // Counts stack frames of LoadingCanvas.run across all live threads, one per frame
                // found.
                n += (e.getClassName() + "." + e.getMethodName()).equals("unnamed.LoadingCanvas.run") ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void p_formFactorChangesStartNoLoadingThreads() throws Exception {
        LoadingCanvas loading = (LoadingCanvas) Emu.field(midlet, "loading");
        // Exactly one loading thread is expected before the form-factor events.
        assertEquals(1, loadingThreads());
        loading.systemEvent("sprint.device.formfactor", "OPEN");
        loading.systemEvent("sprint.device.formfactor", "CLOSED");
        // Gives any thread the events might start 300 ms to appear before counting again.
        Thread.sleep(300);
        assertEquals(1, loadingThreads());
    }

    @Test
    public void q_previewReleasedBeforeItsPlayerOpensClosesIt() throws Exception {
        // Gives the server a file to serve at that path.
        Files.write(new File(data, "media/tune.mid").toPath(), "MThd".getBytes());
        MediaPreviewCanvas preview = new MediaPreviewCanvas(midlet);
        preview.setUrl("http://127.0.0.1:" + server.getPort() + "/media/tune.mid");
        // The worker's body run here, after the release, as when the release comes before the
        // worker opens its connection (a release while it reads ends that read with an error).
        preview.release();
        preview.run();
        waitRequest("/media/tune.mid");
        // Releasing before the run must leave no player behind, even though the media request
        // still goes out.
        assertNull(Emu.field(preview, "player"));
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        screen("Home");
        Command exit = (Command) Emu.field(midlet, "exitCommand");
        Displayable home = current();
        // Exit waits up to 0.7 s for each of the MIDlet's threads, on the event thread.
        display.callSerially(() -> Emu.access().commandAction(exit, home));
        // Polls every 100 ms for up to 150 rounds, about 15 s, for another MIDlet, or none, to
        // become current.
        for (int i = 0; i < 150 && !Emu.ended(FakerMidlet.class); i++) {
            Thread.sleep(100);
        }
        assertTrue(Emu.ended(FakerMidlet.class));
    }
}
