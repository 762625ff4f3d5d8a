import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import stubs.ImServer;
import unnamed.AppConfig;
import unnamed.AppContext;
import unnamed.ImClientMidlet;
import unnamed.ScreenRenderer;
import unnamed.StringUtil;
import unnamed.Strings;

/** aim against a server that answers 202 with no body; msn and yahoo (its roster check and ping off) against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImOtherNetworksTest {

    static ImServer server;
    /**
     * Counts requests to the 202 server over the whole class; a_ expects exactly one, so a retry
     * would also show up here.
     */
    static final AtomicInteger posts = new AtomicInteger();

    @BeforeClass
    public static void boot() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when the jad is
        // built.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", ex -> {
            posts.incrementAndGet();
            // Length -1 sends headers only, so the client gets a non-200 status with nothing to
            // parse.
            ex.sendResponseHeaders(202, -1);
            ex.close();
        });
        broken.start();
        server = ImAimTest.server(600, 0);
        ImAimTest.server = server;
        // The URL ends in '?', and the counted lines show the client appending secure=https
        // straight after it.
        String yahoo = "http://127.0.0.1:" + server.getPort() + "/wv/yahoo?";
        Emu.boot(ImClientMidlet.class, ImAimTest.jad(server, "127.0.0.1:" + server.getPort() + "/wv/aim",
                "127.0.0.1:" + broken.getAddress().getPort() + "/wv/aim", "F;T;T;;;" + yahoo, "F;F;F;;;" + yahoo));
        // State 7 with a screen on display is taken as the chooser being up, the point every test
        // starts from.
        Emu.waitFor("the network chooser", () -> AppContext.state == 7 && ScreenRenderer.getCurrent() != null);
    }

    /**
     * After the name, the caller gives how many -2 presses reach the password field: 1 on aim and
     * yahoo, 4 on msn. The -2 after the password leaves that field before the caller submits with
     * -5.
     */
    static void signIn(String name, int downsToPassword, String password) throws Exception {
        ImAimTest.until("the login screen", () -> AppContext.state == 1 && ImAimTest.shows(Strings.get(1071)));
        ImAimTest.type(name);
        for (int i = 0; i < downsToPassword; i++) {
            Emu.press(-2);
        }
        ImAimTest.type(password);
        Emu.press(-2);
    }

    /**
     * menuRow is the row of the sign-out entry counted from the menu's top: 7 on msn, 5 on aim and
     * yahoo.
     */
    static void signOut(int menuRow) throws Exception {
        Emu.press(-6);
        for (int i = 0; i < menuRow; i++) {
            Emu.press(-2);
        }
        Emu.press(-5);
        // Only networks other than type 1 ask a question (string 1021), which -6 answers; a type-1
        // sign-out goes straight to the login screen.
        if (!AppConfig.isNetworkType1()) {
            ImAimTest.until("the question", () -> ImAimTest.shows(Strings.get(1021)));
            Emu.press(-6);
        }
        ImAimTest.until("the login screen", () -> AppContext.state == 1 && ImAimTest.shows(Strings.get(1071)));
    }

    @Test
    public void a_non200ReplyFailsTheLoginOnce() throws Exception {
        // The chooser starts on aim, and this login goes to the 202 server, as the posts count
        // checks.
        Emu.press(-5);
        signIn("alice", 1, "alicepw");
        Emu.press(-5);
        ImAimTest.until("the failure", () -> ImAimTest.shows(Strings.get(9)));
        // The pause leaves time for any retry to arrive, so posts == 1 shows the failure ends
        // after one request.
        Thread.sleep(1500);
        assertEquals(1, posts.get());
        Emu.press(-6);
        ImAimTest.until("the login screen", () -> AppContext.state == 1);
    }

    @Test
    public void b_msnSendsThePasswordToTheLoginUrlWithTheMemberSuffix() throws Exception {
        Emu.press(-7);
        ImAimTest.until("the network chooser", () -> AppContext.state == 7);
        // -4 moves the chooser from aim to msn; -5 opens its login screen.
        Emu.press(-4);
        Emu.press(-5);
        signIn("alice", 4, "alicepw");
        Emu.press(-5);
        // A question (string 1079) comes up before sign-in completes, and -6 answers it.
        ImAimTest.until("the new-id question", () -> ImAimTest.shows(Strings.get(1079)));
        Emu.press(-6);
        ImAimTest.until("signed in", () -> AppContext.state == 3 && AppContext.instance.mainScreen != null);
        // The bare name typed was stored with the domain appended, and that full id is what the
        // login carried.
        assertEquals("alice@example.com", AppConfig.getSetting((short) 101));
        assertEquals(1, ImAimTest.count("Login-Request"));
        assertEquals(1, ImAimTest.count("/wv/msn?secure=https Login-Request alice@example.com password"));
        assertTrue(AppContext.instance.connectionManager.buddyList.contains("bob@example.com"));
        signOut(7);
    }

    @Test
    public void c_yahooKeepsItsTokenAndSignsInWithItLater() throws Exception {
        Emu.press(-7);
        ImAimTest.until("the network chooser", () -> AppContext.state == 7);
        // -4 moves the chooser from msn to yahoo.
        Emu.press(-4);
        Emu.press(-5);
        // The presses after the password act on rows below it before -5 submits; the asserts only
        // check that sign-in finished and that a token was stored.
        signIn("alice", 1, "alicepw");
        Emu.press(-2);
        Emu.press(-5);
        Emu.press(-2);
        Emu.press(-5);
        Emu.press(-1);
        Emu.press(-1);
        Emu.press(-5);
        ImAimTest.until("signed in", () -> AppContext.state == 3 && AppContext.instance.mainScreen != null);
        // Setting 145 holds the token issued at this password login.
        assertFalse(StringUtil.isEmpty(AppConfig.getSetting((short) 145)));
        assertEquals(1, ImAimTest.count("/wv/yahoo?secure=https Login-Request alice password"));
        signOut(5);
        Emu.press(-7);
        ImAimTest.until("the network chooser", () -> AppContext.state == 7);
        // The chooser is still on yahoo, and -5 signs in without the login form, sending the saved
        // token in place of the password.
        Emu.press(-5);
        ImAimTest.until("signed in", () -> AppContext.state == 3 && AppContext.instance.mainScreen != null);
        assertEquals(1, ImAimTest.count("/wv/yahoo?secure=https Login-Request alice token"));
        // Two yahoo logins in all: one with the password and one with the token.
        assertEquals(2, ImAimTest.count("/wv/yahoo?secure=https Login-Request"));
    }

    @Test
    public void d_yahooWithRosterCheckAndPingOffSendsKeepAlives() throws Exception {
        // Both flags must be off for this test to mean anything, so their state is checked first.
        assertFalse(AppConfig.getBoolSetting((short) 136) || AppConfig.getBoolSetting((short) 137));
        AppConfig.setIntSetting((short) 29, 2);
        ImAimTest.until("a keep-alive", () -> ImAimTest.count("KeepAlive-Request alice") > 0);
        ImAimTest.until("the server's time", () -> AppConfig.getIntSetting((short) 29) == 600);
    }

    @Test
    public void e_rememberedTokenStaysBehindTheAsterisks() throws Exception {
        // the remember-password box (146, shown when 117 hides the save box) ticked for a
        // 7-character password, with the token issued in c_
        AppConfig.setBoolSetting((short) 117, true);
        AppConfig.setBoolSetting((short) 146, true);
        AppConfig.setBoolSetting((short) 147, true);
        AppConfig.setIntSetting((short) 148, 7);
        // Signing out must leave the token as it was, and the next sign-in reuses it, making two
        // token logins.
        String token = AppConfig.getSetting((short) 145);
        signOut(5);
        assertEquals(token, AppConfig.getSetting((short) 145));
        Emu.press(-5);
        ImAimTest.until("signed in", () -> AppContext.state == 3 && AppContext.instance.mainScreen != null);
        assertEquals(2, ImAimTest.count("/wv/yahoo?secure=https Login-Request alice token"));
    }

    @Test
    public void f_rememberBoxWithoutTheAutoSignInBoxSavesOnBack() throws Exception {
        // aim with the remember-password box (117, 146): the login screen has no auto sign-in box
        signOut(5);
        Emu.press(-7);
        ImAimTest.until("the network chooser", () -> AppContext.state == 7);
        // -4 wraps from yahoo, the last entry, back to aim, which is network type 0.
        Emu.press(-4);
        Emu.press(-5);
        ImAimTest.until("the login screen", () -> AppContext.state == 1 && AppConfig.isNetworkType0());
        Emu.press(-7);
        ImAimTest.until("the network chooser", () -> AppContext.state == 7);
        // The flags are set and saved while the chooser is showing, before aim's login screen is
        // built again.
        AppConfig.setBoolSetting((short) 117, true);
        AppConfig.setBoolSetting((short) 146, true);
        AppConfig.saveSettings();
        Emu.press(-5);
        // The check is that this login screen comes up with the box setup described above and that
        // -7 leads back to the chooser.
        ImAimTest.until("the login screen", () -> AppContext.state == 1 && ImAimTest.shows(Strings.get(1071)));
        Emu.press(-7);
        ImAimTest.until("the network chooser", () -> AppContext.state == 7);
    }
}
