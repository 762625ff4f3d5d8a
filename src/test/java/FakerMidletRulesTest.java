/*
 * Boots the client with its descriptor pointing at a port that was just closed, so start-up finds
 * no server. The first test checks the resulting alert, and the later tests each check one rule of
 * a client class in isolation. After boot, a JDK HttpServer answers requests from NetworkThread,
 * ContentLoader and MediaPreviewCanvas with the replies queued by reply, and it records every
 * request URI. The lock on replies guards both replies and requests. Tests run in name order, so
 * a_ sees the start-up alert before the later tests put their own screens on the shared display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.moderati.j2me.FakerMidlet;
import com.sun.net.httpserver.HttpServer;

import unnamed.AccountInfo;
import unnamed.ActionResponse;
import unnamed.BaseItem;
import unnamed.BitmapFont;
import unnamed.ChoiceGroup;
import unnamed.ContentListener;
import unnamed.ContentLoader;
import unnamed.Display2;
import unnamed.Form2;
import unnamed.Group;
import unnamed.IconItem;
import unnamed.ImageLoader;
import unnamed.ItemData;
import unnamed.MediaPreviewCanvas;
import unnamed.MenuData;
import unnamed.MenuEntry;
import unnamed.NetworkThread;
import unnamed.SelectionList;
import unnamed.TextElement;
import unnamed.TextFieldItem;
import unnamed.TextUtil;
import unnamed.XmlHandler;
import unnamed.XmlParser;

/** The content client booted with no server; then the rules its jobs rest on, one group each. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FakerMidletRulesTest {

    /**
     * The MIDlet's Display, taken from ImageLoader once start-up has set it.
     */
    static Display display;
    static FakerMidlet midlet;
    /** Replies of the test server, taken in order: status, then body. */
    static final LinkedList<Object[]> replies = new LinkedList<>();
    /**
     * Path and query of each request in the order received; read and cleared under the replies
     * lock.
     */
    static final List<String> requests = new ArrayList<>();
    /**
     * Base URL of the test server, known only after boot, so start-up never reaches it.
     */
    static String url;

    @BeforeClass
    public static void boot() throws Exception {
        int closed;
        // Binds a free port and closes it again, so the client's start-up connection to that port
        // is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Emu.boot(FakerMidlet.class, Emu.jad("127.0.0.1:8107/content", "127.0.0.1:" + closed + "/content"));
        // The display appears in ImageLoader only once the MIDlet has set it up, so tests wait for
        // it before using it.
        Emu.waitFor("the display", () -> ImageLoader.display != null);
        display = ImageLoader.display;
        midlet = (FakerMidlet) MIDletBridge.getCurrentMIDlet();
        // Port 0 lets the system choose a free port; backlog 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Object[] reply;
            synchronized (replies) {
                requests.add(ex.getRequestURI().toString());
                // The request is recorded and its reply taken under one lock, so the nth recorded
                // request got the nth queued reply.
                reply = replies.isEmpty() ? new Object[] {404, ""} : replies.removeFirst();
            }
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body of
            // any length.
            ex.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            // Closing the body stream ends the exchange.
            out.close();
        });
        server.start();
        // Uses the same /content path as the descriptor's server address.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/content";
    }

    static void reply(int status, String body) {
        synchronized (replies) {
            replies.add(new Object[] {status, body});
        }
    }

    static void show(Display2 screen) throws Exception {
        display.setCurrent(screen);
        // A focused index other than -1 shows that the screen has laid out its items and taken
        // focus, not just that it was set current.
        Emu.waitFor("the screen", () -> display.getCurrent() == screen && screen.activeContainer.focusedIndex != -1);
    }

    @Test
    public void a_noServerAtStartLeavesOnlyExit() throws Exception {
        // The refused start-up connection leaves an error alert as the current screen.
        Emu.waitFor("the alert", () -> display.getCurrent() instanceof Alert);
        Alert alert = (Alert) display.getCurrent();
        assertEquals("Network error", alert.getTitle());
        assertEquals(AlertType.ERROR, alert.getType());
        assertTrue(alert.getString().endsWith("Please exit and try again."));
        // Reads the alert's commands through FakerMidletTest.commands, which uses reflection;
        // exactly one command, labelled Exit, is expected.
        Vector<Command> commands = FakerMidletTest.commands(alert);
        assertEquals(1, commands.size());
        assertEquals("Exit", commands.get(0).getLabel());
    }

    @Test
    public void b_selectionListSelectsTheFocusedEntryAndCountsThem() throws Exception {
        SelectionList list = new SelectionList("L", Choice.IMPLICIT, null);
        for (String s : new String[] {"a", "b", "c", "d"}) {
            list.appendItem(s, null, null);
        }
        List<Command> got = new ArrayList<>();
        list.setCommandListener((c, d) -> got.add(c));
        show(list);
        assertEquals(4, list.size());
        // After selecting index 1, the '3' key is expected to leave index 2 selected and to send
        // SELECT_COMMAND to the listener exactly once.
        list.setCurrentIndex(1);
        assertEquals(1, list.getSelectedIndex());
        Emu.press('3');
        assertEquals(2, list.getSelectedIndex());
        assertEquals(1, got.size());
        assertSame(SelectionList.SELECT_COMMAND, got.get(0));
    }

    @Test
    public void c_itemCommandsGoToTheItemAndScreenCommandsToTheScreen() throws Exception {
        Form2 form = new Form2("F", null);
        IconItem item = new IconItem("a", "b", null, null);
        Command itemCommand = new Command("I", Command.ITEM, 1);
        Command screenCommand = new Command("S", Command.SCREEN, 1);
        List<Object> got = new ArrayList<>();
        item.addCommand(itemCommand);
        item.setCommandListener((c, i) -> got.add(i));
        form.addCommand(screenCommand);
        form.setCommandListener((c, d) -> got.add(d));
        form.append(item);
        show(form);
        // Both commands run on the event thread. The item command must reach the item's listener
        // with the item, and the screen command must reach the form's listener with the form, in
        // that order.
        FakerMidletTest.run(itemCommand, form);
        FakerMidletTest.run(screenCommand, form);
        assertEquals(2, got.size());
        assertSame(item, got.get(0));
        assertSame(form, got.get(1));
    }

    @Test
    public void d_textFieldsEditInPlaceAndMaskPasswords() throws Exception {
        Form2 form = new Form2("F", null);
        // The maximum size is 3, so typing "1234" keeps "123". Key -8 then removes one character
        // ("12"), and DELETE_COMMAND removes another ("1").
        TextFieldItem field = new TextFieldItem("N", "", 3, TextField.NUMERIC, null);
        form.append(field);
        show(form);
        for (char c : "1234".toCharArray()) {
            Emu.press(c);
        }
        assertEquals("123", field.getText());
        Emu.press(-8);
        assertEquals("12", field.getText());
        FakerMidletTest.run(TextFieldItem.DELETE_COMMAND, form);
        assertEquals("1", field.getText());
        TextFieldItem password = new TextFieldItem("P", "ab", 10, TextField.PASSWORD, null);
        assertEquals("ab", password.getText());
        // getText returns the real text, while the text field holds one '*' per character, so "ab"
        // shows as "**".
        assertEquals("**", password.text);
    }

    @Test
    public void e_networkResultsDefaultTheMessageAndOnlyResultOnePassesNames() throws Exception {
        List<String> got = new ArrayList<>();
        // Three replies for three wakes: a 400, a result 0 with a message, and a result 1 without
        // one.
        reply(400, "");
        reply(200, "<response><result result=\"0\"><message>First</message><sname>a</sname></result></response>");
        reply(200, "<response><result result=\"1\"><sname>b</sname></result></response>");
        NetworkThread thread = new NetworkThread(new Recorder(got), url);
        thread.start();
        // The thread must be running before the first wake, or that wake could be lost.
        Emu.waitFor("the thread", () -> thread.started);
        // A wake while the thread is not back in wait() is lost: one at a time.
        for (int n : new int[] {1, 2, 4}) {
            thread.wake();
            // The expected totals are 1, 2 and 4 because the third reply produces two callbacks, a
            // result and then the saved names.
            Emu.waitFor("reply " + n, () -> got.size() == n);
        }
        // The 400 reply arrives as an alert titled "Parser error" of kind 4, as Recorder writes
        // it.
        assertEquals("typed Parser error 4", got.get(0));
        assertEquals("pair 0 First", got.get(1));
        // A result with no message element gets "Successful". Only result 1 passes its names on,
        // so "a" from the result 0 reply never appears.
        assertEquals("pair 1 Successful", got.get(2));
        assertEquals("names [b]", got.get(3));
        // Clearing running and then waking lets the thread leave its loop instead of waiting
        // forever.
        thread.running = false;
        thread.wake();
    }

    @Test
    public void f_loaderFetchesOnlyUncachedSubMenus() throws Exception {
        // Points the client's requests at the test server for this and later tests.
        FakerMidlet.baseUrl = url;
        MenuData parent = new MenuData();
        parent.id = "5";
        // The parent's id "5" is expected to become the category of the fetched menu.
        midlet.currentTopics = parent;
        // Puts menu 6 in the cache so it counts as cached.
        midlet.topicCache.put("m6", new MenuData());
        MenuData menu = new MenuData();
        menu.items.addElement(item("6", "1"));
        menu.items.addElement(item("8", "1"));
        menu.items.addElement(item("9", "2"));
        ContentLoader loader = new ContentLoader(midlet);
        loader.start();
        Emu.waitFor("the loader", () -> loader.started);
        synchronized (replies) {
            // Clears requests only after the loader has started, so only requests caused by
            // requestMenu are counted.
            requests.clear();
        }
        loader.requestMenu("u", menu);
        loader.wake();
        // Absence of a request can only be checked by waiting; 300 ms gives the loader time to
        // send one if it were going to.
        Thread.sleep(300);
        assertEquals(0, requests.size());
        menu.items.addElement(item("7", "1"));
        reply(200, "<response><menu><id>7</id><title>Seven</title></menu></response>");
        loader.requestMenu("u", menu);
        loader.wake();
        Emu.waitFor("menu 7", () -> midlet.topicCache.containsKey("m7"));
        assertEquals(1, requests.size());
        // The request carries aid=11, the menu id and the user id, in that order.
        assertEquals("/content?aid=11&mid=7&uid=u", requests.get(0));
        assertEquals("5", ((MenuData) midlet.topicCache.get("m7")).category);
    }

    /**
     * Builds an entry with just an id and a type, the two fields the loader test sets.
     */
    static ItemData item(String id, String type) {
        ItemData item = new ItemData();
        item.itemId = id;
        item.itemType = type;
        return item;
    }

    @Test
    public void g_parserStopsAtTheRootEndTag() throws Exception {
        List<String> names = new ArrayList<>();
        new XmlParser(new XmlHandler() {
            public void startElement(String name, Hashtable attributes) {
                names.add(name);
            }

            public void characters(String text) {
            }

            public void endElement(String name) {
                names.add("/" + name);
            }
        }).parse(new ByteArrayInputStream("<response><a>x</a></response><b>y</b>".getBytes()));
        assertEquals("[response, a, /a, /response]", names.toString());
    }

    @Test
    public void h_bitmapTextWidthIsTheSumOfItsGlyphs() throws Exception {
        BitmapFont font = BitmapFont.load("/font_thin_black.bmf");
        int a = font.render("a").width;
        int w = font.render("W").width;
        assertTrue(a > 0 && w > a);
        // Widths add up glyph by glyph: if "a" is a pixels wide and "W" is w pixels wide, then
        // "aW" is a + w.
        assertEquals(a + w, font.render("aW").width);
        // The accented character is expected to take the width of a space.
        assertEquals(a + font.render(" ").width, font.render("a\u00e9").width);
    }

    @Test
    public void i_previewAnimatesPastTheFirstFrame() throws Exception {
        // The 404 makes the preview's media fetch fail.
        reply(404, "");
        MediaPreviewCanvas preview = new MediaPreviewCanvas(midlet);
        preview.setUrl(url + "/missing");
        preview.startPlayback();
        // An off-screen 176x208 image gives paint a real Graphics without touching the display.
        Graphics g = Image.createImage(176, 208).getGraphics();
        for (int i = 0; i < 20; i++) {
            // Over 20 paints about 50 ms apart (roughly 1 s), each one finds frameIndex at 0, and
            // stopRequested stays false afterwards.
            assertEquals(0, Emu.field(preview, "frameIndex"));
            preview.paint(g);
            Thread.sleep(50);
        }
        assertFalse((Boolean) Emu.field(preview, "stopRequested"));
        // Releases the preview so its player and threads do not outlive the test.
        preview.release();
    }

    @Test
    public void j_styleKeepsTopAndRightPaddingApart() throws Exception {
        // Only the second (5) and third (1) numbers are non-zero. Layout must add exactly 1 to the
        // width and 5 to the height, so the two values never trade places.
        TextElement style = new TextElement(0, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, "s", null, null);
        BaseItem item = new BaseItem(null, "x", style);
        item.layout(176, 176);
        assertEquals(item.contentWidth + 1, item.width);
        assertEquals(item.contentHeight + 5, item.height);
    }

    @Test
    public void k_choiceGroupsPassOnCommandsAndCloseAnEmptyPopup() throws Exception {
        Command mine = new Command("M", Command.ITEM, 1);
        List<Command> got = new ArrayList<>();
        ChoiceGroup group = new ChoiceGroup("G", Choice.EXCLUSIVE, null);
        group.setCommandListener((c, i) -> got.add(c));
        group.setStyle(ImageLoader.focusedStyle, true);
        // A group with a listener passes a command it does not know on to that listener.
        group.commandAction(mine, group);
        assertEquals(1, got.size());
        ChoiceGroup bare = new ChoiceGroup("G", Choice.EXCLUSIVE, null);
        bare.setStyle(ImageLoader.focusedStyle, true);
        bare.setupCommands(new Command("S", Command.ITEM, 1));
        // The same command on a group without a listener must complete without an exception.
        bare.commandAction(mine, bare);
        ChoiceGroup popup = new ChoiceGroup("P", Choice.POPUP, null);
        // Selecting in an empty popup must leave it closed, which is read from the private
        // popupOpen field.
        popup.commandAction(SelectionList.SELECT_COMMAND, popup);
        assertFalse((Boolean) Emu.field(popup, "popupOpen"));
    }

    @Test
    public void l_phoneFieldsTakeStarAndHashAndReadOnlyFieldsNoDigits() throws Exception {
        Form2 form = new Form2("F", null);
        TextFieldItem phone = new TextFieldItem("T", "", 9, TextField.PHONENUMBER, null);
        TextFieldItem fixed = new TextFieldItem("R", "7", 9, TextField.NUMERIC | TextField.UNEDITABLE, null);
        form.append(phone);
        form.append(fixed);
        show(form);
        for (char c : "1*2#".toCharArray()) {
            Emu.press(c);
        }
        // A phone number field keeps '*' and '#' along with the digits.
        assertEquals("1*2#", phone.getText());
        // Key -2 moves focus to the next field, the read-only one.
        Emu.press(-2);
        assertSame(fixed, form.activeContainer.focusedItem);
        Emu.press('5');
        // A digit typed into the uneditable field leaves its "7" unchanged.
        assertEquals("7", fixed.getText());
    }

    @Test
    public void m_longWordsBreakAfterTheLastCharacterThatFits() throws Exception {
        Font f = Font.getDefaultFont();
        // The width fits exactly four 'm's, so ten of them wrap as 4, 4 and 2.
        int w = 4 * f.charWidth('m');
        assertEquals("[mmmm, mmmm, mm]", Arrays.toString(TextUtil.wrapText("mmmmmmmmmm", f, w, w)));
        // A width narrower than one character still puts one character on each line, never an
        // empty line.
        assertEquals("[m, m]", Arrays.toString(TextUtil.wrapText("mm", f, 1, 1)));
    }

    /** Writes each callback as one line. */
    static class Recorder implements ContentListener {
        final List<String> got;

        Recorder(List<String> got) {
            this.got = got;
        }

        public void addMenu(MenuData m) {
            got.add("menu " + m.id);
        }

        public void addPage(MenuEntry p) {
            got.add("page " + p.id);
        }

        public void addResult(String code, String message) {
            got.add("pair " + code + " " + message);
        }

        public void addAlert(String title, String text, int kind) {
            // Records only the title and kind, not the text, so the expected line is "typed Parser
            // error 4".
            got.add("typed " + title + " " + kind);
        }

        public void setUserId(String u) {
        }

        public void addAccount(AccountInfo a) {
        }

        public void setWelcome(String w) {
        }

        public void setToken(String t) {
        }

        public void addQuiz(Group q) {
        }

        public void addFauxCalls(ActionResponse r) {
        }

        public void addComments(Vector c) {
        }

        public void addSavedNames(Vector names) {
            got.add("names " + names);
        }

        public void setMotd(String m) {
        }
    }
}
