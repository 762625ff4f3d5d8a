import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ImServer;
import unnamed.AppBase;
import unnamed.AppConfig;
import unnamed.AppContext;
import unnamed.ConversationStore;
import unnamed.FormItem;
import unnamed.FormScreen;
import unnamed.ImClientMidlet;
import unnamed.InfoScreen;
import unnamed.Item;
import unnamed.ListItem;
import unnamed.Prefs;
import unnamed.ScreenRenderer;
import unnamed.ServerResponse;
import unnamed.Strings;

/** The IM client on aim against the stand-in, signed in as alice; bob is played by the test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImAimTest {

    static ImServer server;
    static String bob;

    @BeforeClass
    public static void boot() throws Exception {
        server = server(600, 0);
        Emu.boot(ImClientMidlet.class, jad(server));
        Emu.waitFor("the network chooser", () -> AppContext.state == 7 && ScreenRenderer.getCurrent() != null);
    }

    static ImServer server(int keepAlive, int port) throws Exception {
        ImServer s = new ImServer(port, new File("stubs/data/im-accounts.txt"), keepAlive);
        s.start();
        return s;
    }

    static File jad(ImServer s, String... edits) throws Exception {
        String[] all = new String[edits.length + 2];
        all[0] = "127.0.0.1:8108";
        all[1] = "127.0.0.1:" + s.getPort();
        System.arraycopy(edits, 0, all, 2, edits.length);
        return Emu.jad(all);
    }

    /** Posts one request of the other user, as WvRequestBuilder lays it out; returns the reply. */
    static String post(ImServer s, String network, String session, String content) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WV-CSP-Message><Session><SessionDescriptor>"
                + (session == null ? "<SessionType>Outband</SessionType>" : "<SessionType>Inband</SessionType>"
                        + "<SessionID>" + session + "</SessionID>") + "</SessionDescriptor><Transaction>"
                + "<TransactionDescriptor><TransactionMode>Request</TransactionMode><TransactionID>t1</TransactionID>"
                + "</TransactionDescriptor><TransactionContent>" + content + "</TransactionContent></Transaction>"
                + "</Session></WV-CSP-Message>";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.getPort() + "/wv/" + network)
                .openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            for (int b; (b = in.read()) != -1;) {
                bytes.write(b);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    static String login(ImServer s, String network, String user, String password) throws Exception {
        String reply = post(s, network, null, "<Login-Request><UserID>wv:" + user + "</UserID><Password>" + password
                + "</Password></Login-Request>");
        return reply.substring(reply.indexOf("<SessionID>") + 11, reply.indexOf("</SessionID>"));
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        Emu.waitFor(what, 30000, condition);
    }

    /** The texts and labels of the current screen's items, spaces collapsed. */
    static String shownText() {
        StringBuilder text = new StringBuilder();
        InfoScreen screen = ScreenRenderer.getCurrent();
        if (screen instanceof FormScreen) {
            for (Item item = ((FormScreen) screen).firstItem; item != null; item = item.next) {
                if (item instanceof FormItem) {
                    FormItem f = (FormItem) item;
                    text.append(' ').append(f.label == null ? "" : f.label).append(' ').append(f.getText());
                }
            }
        }
        return text.toString().replaceAll("\\s+", " ");
    }

    static boolean shows(String text) {
        return shownText().contains(text.replaceAll("\\s+", " "));
    }

    static void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            Emu.press(c);
        }
    }

    static int count(String part) {
        int n = 0;
        for (String line : server.log()) {
            n += line.contains(part) ? 1 : 0;
        }
        return n;
    }

    static Prefs buddies() {
        return AppContext.instance.connectionManager.buddyList;
    }

    /** Feeds one server push to the session as the transport hands over a poll reply. */
    static void push(String content) {
        String body = "<WV-CSP-Message><Session><SessionDescriptor><SessionID>" + AppConfig.getSetting((short) 3)
                + "</SessionID></SessionDescriptor><Transaction><TransactionDescriptor><TransactionMode>Request"
                + "</TransactionMode><TransactionID>x9</TransactionID></TransactionDescriptor><TransactionContent>"
                + content + "</TransactionContent></Transaction></Session></WV-CSP-Message>";
        AppContext.instance.connectionManager.onComplete(0, "", ServerResponse.parseText(body, null), new Integer(666));
    }

    @Test
    public void a_wrongPasswordIsRefusedAndTheLoginScreenComesBack() throws Exception {
        Emu.press(-5);
        until("the login screen", () -> AppContext.state == 1 && shows(Strings.get(1023)));
        type("alice");
        Emu.press(-2);
        type("wrong");
        Emu.press(-2);
        Emu.press(-5);
        until("the refusal", () -> shows(Strings.get(1012)));
        assertEquals(1, count("Login-Request alice digest"));
        Emu.press(-6);
        until("the login screen", () -> AppContext.state == 1 && shows(Strings.get(1071)));
    }

    @Test
    public void b_digestSignInLoadsTheContacts() throws Exception {
        type("alicepw");
        Emu.press(-2);
        Emu.press(-5);
        until("signed in as alice", () -> shows(Strings.format(1006, new String[] {"alice"})));
        until("the main list", () -> AppContext.state == 3
                && ScreenRenderer.getCurrent() == AppContext.instance.mainScreen.getScreen());
        assertTrue(buddies().contains("bob"));
        assertEquals("Bob", buddies().getDisplayName("bob"));
        assertEquals(2, count("Login-Request alice challenge"));
        assertEquals(2, count("Login-Request alice digest"));
        assertEquals(1, count("ListManage-Request alice"));
    }

    static ListItem[] groups() throws Exception {
        return (ListItem[]) Emu.field(AppContext.instance.mainScreen, "contactLists");
    }

    @Test
    public void c_contactSigningInMovesToTheOnlineGroupAtThePoll() throws Exception {
        assertNull(groups()[0].find("bob"));
        bob = login(server, "aim", "bob", "bobpw");
        AppBase.current.logMessage("", null);
        until("bob online", () -> groups()[0].find("bob") != null);
        assertTrue(buddies().isOnline("bob"));
        assertNull(((ListItem) Emu.field(AppContext.instance.mainScreen, "inboxList")).find("bob"));
    }

    @Test
    public void d_incomingMessageIsStoredUnreadAndAcknowledged() throws Exception {
        post(server, "aim", bob, "<SendMessage-Request><MessageInfo><ContentType>text/plain</ContentType><Recipient>"
                + "<User><UserID>wv:alice</UserID></User></Recipient></MessageInfo><ContentData>hi &amp; bye"
                + "</ContentData></SendMessage-Request>");
        AppBase.current.logMessage("", null);
        until("the line", () -> ConversationStore.getEntries("bob").length == 1);
        String line = ConversationStore.getEntries("bob")[0];
        assertEquals("\uE003\u0002Bob: hi & bye", line);
        assertEquals(5, ConversationStore.getIcon("bob"));
        until("the ack", () -> count("MessageDelivered alice") == 1);
        until("the recent row", () -> ((ListItem) Emu.field(AppContext.instance.mainScreen, "searchList")).find("bob") != null);
        assertEquals(5, ((ListItem) Emu.field(AppContext.instance.mainScreen, "searchList")).find("bob").style);
    }

    @Test
    public void e_messageToAnUnknownIdShowsItsErrorInTheChat() throws Exception {
        Emu.press(-6);
        for (int i = 0; i < 3; i++) {
            Emu.press(-2);
        }
        Emu.press(-5);
        until("the id prompt", () -> shows(Strings.get(1032)));
        type("zed");
        Emu.press(-6);
        until("the conversation", () -> Emu.field(unnamed.ConversationScreen.class, "instance") != null);
        type("hi");
        Emu.press(-5);
        until("the error line", () -> ConversationStore.getEntries("zed").length == 2);
        assertTrue(ConversationStore.getEntries("zed")[0].endsWith("alice: hi"));
        assertTrue(ConversationStore.getEntries("zed")[1].endsWith(Strings.get(1089)));
        Emu.press(-7);
        until("the main list", () -> AppContext.state == 3
                && ScreenRenderer.getCurrent() == AppContext.instance.mainScreen.getScreen());
    }

    @Test
    public void f_listReplyMatchingNoSentRequestAddsNobody() {
        String body = "<WV-CSP-Message><Session><SessionDescriptor><SessionID>" + AppConfig.getSetting((short) 3)
                + "</SessionID></SessionDescriptor><Transaction><TransactionDescriptor><TransactionMode>Response"
                + "</TransactionMode><TransactionID>99999</TransactionID></TransactionDescriptor><TransactionContent>"
                + "<ListManage-Response><Result><Code>200</Code></Result><NickList><NickName><Name>Eve</Name><UserID>"
                + "wv:eve</UserID></NickName></NickList></ListManage-Response></TransactionContent></Transaction>"
                + "</Session></WV-CSP-Message>";
        AppContext.instance.connectionManager.onComplete(0, "", ServerResponse.parseText(body, null), new Integer(667));
        assertFalse(buddies().contains("eve"));
        assertTrue(buddies().contains("bob"));
    }

    static void authRequestFrom(String asker) {
        push("<PresenceAuth-Request><UserID>wv:" + asker + "</UserID></PresenceAuth-Request>");
    }

    @Test
    public void g_authorizationPolicyAnswersForTheUser() throws Exception {
        AppConfig.setIntSetting((short) 11, 0);
        buddies().setBlocked("bob", true);
        authRequestFrom("bob");
        until("bob refused", () -> Boolean.FALSE.equals(server.answer("aim", "alice", "bob")));
        authRequestFrom("carol");
        until("carol refused", () -> Boolean.FALSE.equals(server.answer("aim", "alice", "carol")));
        buddies().setBlocked("bob", false);
        authRequestFrom("bob");
        until("bob accepted", () -> Boolean.TRUE.equals(server.answer("aim", "alice", "bob")));
        AppConfig.setIntSetting((short) 11, 1);
        authRequestFrom("carol");
        until("carol accepted", () -> Boolean.TRUE.equals(server.answer("aim", "alice", "carol")));
        assertEquals(0, ConversationStore.getPendingCount());
        AppConfig.setIntSetting((short) 11, 2);
    }

    @Test
    public void i_signOutEndsTheSession() throws Exception {
        Emu.press(-6);
        for (int i = 0; i < 5; i++) {
            Emu.press(-2);
        }
        Emu.press(-5);
        until("the question", () -> shows(Strings.get(1021)));
        Emu.press(-6);
        until("signed out", () -> "".equals(AppConfig.getSetting((short) 3)));
        assertFalse(server.isOnline("aim", "alice"));
        until("the signed-out alert", () -> Strings.get(1007).equals(Emu.field(AppContext.instance.screenManager, "lastAlert")));
        until("the login screen", () -> AppContext.state == 1 && shows(Strings.get(1071)));
    }

    @Test
    public void j_storedPasswordAndAutoSignInSkipTheLoginScreen() throws Exception {
        type("alicepw");
        Emu.press(-2);
        Emu.press(-2);
        Emu.press(-5);
        Emu.press(-2);
        Emu.press(-5);
        assertTrue(AppConfig.getBoolSetting((short) 124));
        Emu.press(-7);
        until("the network chooser", () -> AppContext.state == 7);
        int logins = count("Login-Request alice digest");
        Emu.press(-5);
        for (int i = 0; i < 300 && AppContext.state != 3; i++) {
            assertTrue("no login screen", AppContext.state != 1);
            Thread.sleep(20);
        }
        assertEquals(3, AppContext.state);
        assertEquals(logins + 1, count("Login-Request alice digest"));
    }
}
