import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ImServer;
import unnamed.AppBase;
import unnamed.AppConfig;
import unnamed.AppContext;
import unnamed.ConversationScreen;
import unnamed.ConversationStore;
import unnamed.FormItem;
import unnamed.FormScreen;
import unnamed.HistoryScreen;
import unnamed.IconChooserItem;
import unnamed.ImClientMidlet;
import unnamed.Item;
import unnamed.ListItem;
import unnamed.LoginScreen;
import unnamed.ScreenRenderer;
import unnamed.ServerChoiceScreen;
import unnamed.Strings;

/**
 * The IM client's screens driven by keys on aim: alice in the MIDlet, bob and carol played by the
 * test against the stand-in. The methods take the jobs in order on one boot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImUiTest {

    static ImServer server;
    /**
     * bob's session from e_, kept for posting and polling as bob in the later tests.
     */
    static String bob;

    @BeforeClass
    public static void boot() throws Exception {
        server = ImAimTest.server(600, 0);
        Emu.boot(ImClientMidlet.class, ImAimTest.jad(server));
        Emu.waitFor("the network chooser", () -> AppContext.state == 7 && ScreenRenderer.getCurrent() != null);
    }

    /**
     * The cast holds only while a FormScreen is on display; dialogs and lists checked here are all
     * FormScreens.
     */
    static FormScreen form() {
        return (FormScreen) ScreenRenderer.getCurrent();
    }

    static boolean shows(String text) {
        return ImAimTest.shows(text);
    }

    /** Waits for a condition read on the event thread, where the lists change. */
    static void until(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The array carries the value or the exception from the event thread back to this thread.
        // An exception thrown by the condition is rethrown here, so it reaches ImAimTest.until
        // instead of being lost on the event thread.
        ImAimTest.until(what, () -> {
            final Object[] result = new Object[1];
            onUi(() -> {
                try {
                    result[0] = condition.call();
                } catch (Exception e) {
                    result[0] = e;
                }
            });
            if (result[0] instanceof Exception) {
                throw (Exception) result[0];
            }
            return (Boolean) result[0];
        });
    }

    static void type(String text) throws Exception {
        ImAimTest.type(text);
    }

    static void onUi(Runnable r) throws Exception {
        // callSerially queues r on the display's event thread, and Emu.idle waits on that display
        // before the caller reads what r wrote.
        Display display = Emu.access().getDisplay();
        display.callSerially(r);
        Emu.idle(display);
    }

    /** Opens the menu of the current form and runs the entry labelled with text id. */
    static void menu(int id) throws Exception {
        Emu.press(-6);
        int steps = 0;
        // The menu must open with its first row focused, since steps are counted from there by
        // following next links. If no row has the text, the walk runs past the end and fails on a
        // null item.
        for (Item i = form().focusedItem; !Strings.get(id).equals(((FormItem) i).getText()); i = i.next) {
            steps++;
        }
        for (int i = 0; i < steps; i++) {
            Emu.press(-2);
        }
        Emu.press(-5);
    }

    static ListItem list(String name) throws Exception {
        return (ListItem) Emu.field(AppContext.instance.mainScreen, name);
    }

    static ListItem buddies() throws Exception {
        // The first of the contactLists groups is the buddy group.
        return ((ListItem[]) Emu.field(AppContext.instance.mainScreen, "contactLists"))[0];
    }

    /** The contact group of the main list that holds the row id. */
    static ListItem holding(String id) throws Exception {
        // Only the buddy group and inboxList are searched; rows in searchList must be passed in
        // explicitly.
        ListItem[] groups = {buddies(), list("inboxList")};
        for (ListItem g : groups) {
            if (g.find(id) != null) {
                return g;
            }
        }
        return null;
    }

    /** Puts the focus on row id of the group (null: the group holding it), as the arrow keys do (right opens the group). */
    static void select(final ListItem in, final String id) throws Exception {
        final ListItem[] group = {in};
        // group[0] lets the lambda hand back the group it found; with in null, the search repeats
        // until some group holds the row.
        until("the row " + id, () -> (group[0] = in != null ? in : holding(id)) != null && group[0].find(id) != null);
        onUi(() -> {
            // The work runs on the event thread so it doesn't race with list updates from the
            // connection.
            FormScreen main = (FormScreen) AppContext.instance.mainScreen.screen;
            main.focusItem(group[0]);
            group[0].handleKey(-4);
            group[0].setSelectedItem(group[0].find(id));
        });
    }

    static void focusHeader() throws Exception {
        final Item header = (Item) Emu.field(AppContext.instance.mainScreen, "headerItem");
        onUi(() -> form().focusItem(header));
    }

    static boolean onMainList() {
        // A dialog over the main list doesn't count: state must be 3 and the main screen must be
        // the one on display.
        return AppContext.state == 3 && AppContext.instance.mainScreen != null
                && ScreenRenderer.getCurrent() == AppContext.instance.mainScreen.screen;
    }

    static ConversationScreen chat() throws Exception {
        return (ConversationScreen) Emu.field(ConversationScreen.class, "instance");
    }

    static FormItem input() throws Exception {
        return (FormItem) Emu.field(chat(), "inputField");
    }

    static String poll(String session) throws Exception {
        return ImAimTest.post(server, "aim", session, "<Polling-Request/>");
    }

    @Test
    public void a_chooserWrapsAndOpensAbout() throws Exception {
        ServerChoiceScreen chooser = (ServerChoiceScreen) Emu.field(AppContext.instance, "serverChoice");
        IconChooserItem icons = (IconChooserItem) Emu.field(chooser, "selector");
        // Three entries that wrap: -3 from index 0 goes to 2, and -4 from 2 goes back to 0.
        assertEquals(0, icons.selectedIndex);
        Emu.press(-3);
        assertEquals(2, icons.selectedIndex);
        Emu.press(-4);
        assertEquals(0, icons.selectedIndex);
        // -6 opens the about text (string 87 with the version), and -6 again returns to the same
        // chooser screen.
        Emu.press(-6);
        assertTrue(shows(Strings.get(87) + " 1.0"));
        Emu.press(-6);
        assertSame(chooser.screen, ScreenRenderer.getCurrent());
    }

    @Test
    public void b_msnShowsItsSplashUntilTheTimeoutThenTheLoginScreen() throws Exception {
        // -4 moves to the second entry; start is taken before -5 so the splash time can be
        // measured.
        Emu.press(-4);
        long start = System.currentTimeMillis();
        Emu.press(-5);
        // The splash is a DialogScreen, and the LoginScreen replaces it only after at least 1.5
        // seconds.
        assertTrue(form().listener instanceof unnamed.DialogScreen);
        until("the msn login screen", () -> form().listener instanceof LoginScreen);
        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertTrue(AppConfig.isNetworkType1());
        Emu.press(-7);
        until("the chooser", () -> AppContext.state == 7);
        // -3 goes back to the first entry, a type-0 network whose login screen comes up at once,
        // without a splash.
        Emu.press(-3);
        Emu.press(-5);
        assertTrue(form().listener instanceof LoginScreen);
        assertTrue(AppConfig.isNetworkType0());
    }

    @Test
    public void c_helpShowsTheVersionAndGoesBack() throws Exception {
        // Help shows the same version line as the about text, and -6 returns to the login screen.
        menu(1088);
        assertTrue(shows(Strings.get(87) + " 1.0"));
        Emu.press(-6);
        until("the login screen", () -> form().listener instanceof LoginScreen);
    }

    @Test
    public void d_connectionSettingsAreSavedOnOk() throws Exception {
        // The url and client id are read first: the url must come out of the form unchanged, and
        // the client id is restored at the end.
        String url = AppConfig.getSetting((short) 103);
        String client = AppConfig.getSetting((short) 134);
        menu(13);
        // The fields are set on the settings object instead of being typed, then -6 saves them;
        // the asserts read them back from settings 134, 109, 105, 120 and 123.
        Object settings = form().listener;
        ((FormItem) Emu.field(settings, "clientIdField")).setText("http://127.0.0.1/other");
        ((FormItem) Emu.field(settings, "contactListField")).setText("friends");
        ((FormItem) Emu.field(settings, "methodChoice")).setSelected(0, true);
        ((FormItem) Emu.field(settings, "channelGroup")).setSelected(1, true);
        Emu.press(-6);
        assertEquals(url, AppConfig.getSetting((short) 103));
        assertEquals("http://127.0.0.1/other", AppConfig.getSetting((short) 134));
        assertEquals("friends", AppConfig.getSetting((short) 109));
        assertEquals(0, AppConfig.getIntSetting((short) 105));
        assertEquals(1, AppConfig.getIntSetting((short) 120));
        assertEquals(1, AppConfig.getIntSetting((short) 123));
        until("the login screen", () -> form().listener instanceof LoginScreen);
        // Puts back the values later tests depend on: the old client id, an empty contact list,
        // 105 as 1 and 123 as 0.
        AppConfig.setSetting((short) 134, client);
        AppConfig.setSetting((short) 109, "");
        AppConfig.setIntSetting((short) 105, 1);
        AppConfig.setIntSetting((short) 123, 0);
    }

    @Test
    public void e_signInAndExchangeMessagesWithAnotherSignedInUser() throws Exception {
        // alice signs in from the aim login screen that d_ left open.
        type("alice");
        Emu.press(-2);
        type("alicepw");
        Emu.press(-2);
        Emu.press(-5);
        until("the main list", ImUiTest::onMainList);
        bob = ImAimTest.login(server, "aim", "bob", "bobpw");
        AppBase.current.logMessage("", null);
        select(buddies(), "bob");
        Emu.press(-5);
        until("the chat", () -> chat() != null && "bob".equals(chat().chatName));
        type("hi bob");
        Emu.press(-5);
        // bob's poll returning the text shows the message reached the server.
        until("bob's copy", () -> poll(bob).contains("hi bob"));
        // The conversation is stored under bob, and the line ends with alice as the sender.
        assertTrue(ConversationStore.getEntries("bob")[0].endsWith("alice: hi bob"));
        // bob sends to wv:alice, and the open chat shows the line under his nick, Bob.
        ImAimTest.post(server, "aim", bob, "<SendMessage-Request><MessageInfo><ContentType>text/plain</ContentType>"
                + "<Recipient><User><UserID>wv:alice</UserID></User></Recipient></MessageInfo><ContentData>hi alice"
                + "</ContentData></SendMessage-Request>");
        AppBase.current.logMessage("", null);
        until("bob's line in the open chat", () -> shows("Bob: hi alice"));
    }

    @Test
    public void ea_contactsPresenceChangeAddsANoticeToTheOpenChat() throws Exception {
        int lines = ConversationStore.getEntries("bob").length;
        // bob switches his availability to DISCREET, and the client must add exactly one line to
        // the open conversation.
        ImAimTest.post(server, "aim", bob, "<UpdatePresence-Request><PresenceSubList><UserAvailability><PresenceValue>"
                + "DISCREET</PresenceValue></UserAvailability></PresenceSubList></UpdatePresence-Request>");
        AppBase.current.logMessage("", null);
        until("the notice", () -> ConversationStore.getEntries("bob").length == lines + 1);
        unnamed.Prefs prefs = AppContext.instance.connectionManager.buddyList;
        // The expected notice is built by the client's own Prefs from bob's current status, so the
        // test doesn't fix its wording.
        String notice = prefs.statusMessage("bob", true, prefs.statusAt(prefs.indexOf("bob")));
        assertTrue(ConversationStore.getEntries("bob")[lines].endsWith(notice));
        until("the notice in the chat", () -> shows(notice));
    }

    @Test
    public void f_quickTextsEmoticonsAndSymbolsGoIntoTheInput() throws Exception {
        type("see you");
        // menu(1077) stores the text typed in the input as a quick text.
        menu(1077);
        assertTrue(Arrays.asList(AppConfig.getQuickTexts()).contains("see you"));
        until("the chat", () -> form() == chat().form);
        // The new quick text is the last entry, reached with length - 1 presses of -2; -6 brings
        // up string 1100, and -6 again deletes it, as the later assert shows.
        menu(1047);
        for (int i = 1; i < AppConfig.getQuickTexts().length; i++) {
            Emu.press(-2);
        }
        Emu.press(-6);
        assertTrue(shows(Strings.get(1100)));
        Emu.press(-6);
        until("the result", () -> shows(Strings.get(1078)));
        until("the chat", () -> form() == chat().form);
        assertFalse(Arrays.asList(AppConfig.getQuickTexts()).contains("see you"));
        // menu(95) empties the input.
        menu(95);
        assertEquals("", input().getText());
        // Picking the first quick text puts string 48 and a space into the input.
        menu(1047);
        Emu.press(-5);
        assertEquals(Strings.get(48) + " ", input().getText());
        // menu(1045) opens the emoticons, where key '1' adds ':)' to the input.
        menu(1045);
        Emu.press('1');
        assertEquals(Strings.get(48) + " :)", input().getText());
        // '*' opens the symbol overlay; five -4 presses and -5 add '@', and focus returns to the
        // chat form.
        Emu.press('*');
        assertTrue(FormScreen.isSymbolOverlayShown());
        for (int i = 0; i < 5; i++) {
            Emu.press(-4);
        }
        Emu.press(-5);
        assertEquals(Strings.get(48) + " :)@", input().getText());
        assertSame(chat().form, form());
        // After sending, an item of itemType 1 in the chat form is taken as the emoticon.
        Emu.press(-5);
        boolean emoticon = false;
        for (Item i = chat().form.firstItem; i != null; i = i.next) {
            emoticon |= i.itemType == 1;
        }
        assertTrue(emoticon);
    }

    @Test
    public void g_saveConversationAndReadItInTheHistory() throws Exception {
        // Saving offers the name Bob_1, and the log stores it as 0_Bob_1 with as many entries as
        // the stored conversation.
        menu(39);
        assertEquals("Bob_1", ((FormItem) form().focusedItem).getText());
        Emu.press(-5);
        until("the saved chat", () -> HistoryScreen.log.exists("0_Bob_1"));
        assertEquals(ConversationStore.getEntries("bob").length, HistoryScreen.log.readEntries("0_Bob_1").length);
        until("the chat", () -> form() == chat().form);
        Emu.press(-7);
        until("the main list", ImUiTest::onMainList);
        // menu(85) opens the history. Opening Bob_1 gives a read-only chat with the saved lines,
        // and two -7 presses go back through the list to the main list.
        menu(85);
        assertTrue(shows("Bob_1"));
        Emu.press(-5);
        assertTrue(chat().readOnly);
        assertTrue(shows("Bob: hi alice"));
        Emu.press(-7);
        assertTrue(shows("Bob_1"));
        Emu.press(-7);
        until("the main list", ImUiTest::onMainList);
    }

    @Test
    public void h_contactInfoShowsIdPresenceAndIcon() throws Exception {
        select(buddies(), "bob");
        menu(1029);
        assertTrue(shows(Strings.get(1023) + " bob"));
        unnamed.Prefs prefs = AppContext.instance.connectionManager.buddyList;
        // The presence line is formatted by the client's Prefs from bob's online flag and status
        // message. The loop then looks for a FormItem whose imageId is bob's icon.
        assertTrue(shows(prefs.formatPresence(prefs.isOnline("bob"), prefs.getStatusMessage("bob"))));
        boolean icon = false;
        for (Item i = form().firstItem; i != null; i = i.next) {
            icon |= i instanceof FormItem && ((Integer) Emu.field(i, "imageId")).intValue()
                    == AppContext.instance.connectionManager.buddyList.getIcon("bob");
        }
        assertTrue(icon);
        Emu.press(-6);
        until("the main list", ImUiTest::onMainList);
    }

    @Test
    public void i_ownStatusFromTheHeader() throws Exception {
        // -5 on the header opens the status choices, and the row below the first sets alice to
        // DISCREET at the server and gives the header style 1.
        focusHeader();
        Emu.press(-5);
        Emu.press(-2);
        Emu.press(-5);
        until("busy at the server", () -> "DISCREET".equals(server.availability("aim", "alice")));
        assertEquals(1, ((FormItem) Emu.field(AppContext.instance.mainScreen, "headerItem")).style);
        until("the main list", ImUiTest::onMainList);
    }

    @Test
    public void j_syncEndsWithItsAlert() throws Exception {
        menu(1106);
        // The alert counts as done when string 1005 is shown and no progress text with '%'
        // remains.
        until("sync done", () -> shows(Strings.get(1005)) && !ImAimTest.shownText().contains("%"));
        until("the main list", ImUiTest::onMainList);
    }

    @Test
    public void ja_syncCountsItsRequestWhenTheAlertWaitsForTheLastReply() throws Exception {
        // with setting 14 on, the sync alert waits until the replies counted for it are in
        AppConfig.setBoolSetting((short) 14, true);
        try {
            menu(1106);
            until("sync done", () -> shows(Strings.get(1005)) && !ImAimTest.shownText().contains("%"));
        } finally {
            AppConfig.setBoolSetting((short) 14, false);
        }
        until("the main list", ImUiTest::onMainList);
    }

    @Test
    public void l_acceptingAnInvitationAnswersAndDropsItsRow() throws Exception {
        ImAimTest.push("<PresenceAuth-Request><UserID>wv:carol</UserID></PresenceAuth-Request>");
        select(list("searchList"), "?carol");
        Emu.press(-5);
        assertTrue(shows(Strings.format(1038, new String[] {"carol"})));
        Emu.press(-5);
        until("carol accepted", () -> Boolean.TRUE.equals(server.answer("aim", "alice", "carol")));
        until("the row gone", () -> list("searchList").find("?carol") == null);
    }

    @Test
    public void m_addContactAddsTheRowAndInvitesThem() throws Exception {
        until("the main list", ImUiTest::onMainList);
        focusHeader();
        // menu(1000) from the header adds a contact, and -7 sends the typed id.
        menu(1000);
        type("carol");
        Emu.press(-7);
        until("carol listed", () -> holding("carol") != null);
        assertNotNull(server.nick("aim", "alice", "buddies", "carol"));
        // carol logs in, and her first poll must hold an invitation from alice.
        String carol = ImAimTest.login(server, "aim", "carol", "carolpw");
        String pushes = poll(carol);
        assertTrue(pushes.contains("PresenceAuth-Request") && pushes.contains("wv:alice"));
    }

    @Test
    public void n_renameChangesTheNick() throws Exception {
        until("the main list", ImUiTest::onMainList);
        select(null, "bob");
        menu(26);
        // One -8 press for each of the three characters of bob before Bobby is typed.
        for (int i = 0; i < 3; i++) {
            Emu.press(-8);
        }
        type("Bobby");
        Emu.press(-5);
        until("the new nick", () -> "Bobby".equals(server.nick("aim", "alice", "buddies", "bob")));
        until("the new label", () -> "Bobby".equals(holding("bob").find("bob").label));
    }

    @Test
    public void o_blockRefusesMessagesAndUnblockRestores() throws Exception {
        until("the main list", ImUiTest::onMainList);
        select(null, "bob");
        // menu(1028) asks before blocking, and -6 confirms. Once bob is blocked, his row moves to
        // inboxList, and a message sent to him from his searchList row gets the refusal, string
        // 59.
        menu(1028);
        Emu.press(-6);
        until("bob blocked", () -> server.isBlocked("aim", "alice", "bob")
                && AppContext.instance.connectionManager.buddyList.isBlocked("bob"));
        until("bob offline", () -> holding("bob") == list("inboxList") && onMainList());
        select(list("searchList"), "bob");
        Emu.press(-5);
        type("there?");
        Emu.press(-5);
        until("the refusal", () -> shows(Strings.get(59)));
        Emu.press(-7);
        until("the main list", ImUiTest::onMainList);
        // menu(1053) on bob's inboxList row unblocks him, and -6 confirms.
        select(list("inboxList"), "bob");
        menu(1053);
        Emu.press(-6);
        until("bob unblocked", () -> !server.isBlocked("aim", "alice", "bob")
                && !AppContext.instance.connectionManager.buddyList.isBlocked("bob"));
    }

    @Test
    public void p_removeDropsTheContact() throws Exception {
        until("the main list", ImUiTest::onMainList);
        select(null, "bob");
        // Removal is checked at the server and in both main groups.
        menu(1017);
        Emu.press(-6);
        until("bob removed", () -> server.nick("aim", "alice", "buddies", "bob") == null);
        until("the row gone", () -> buddies().find("bob") == null && list("inboxList").find("bob") == null);
    }

    @Test
    public void q_deleteConversationDropsItsRow() throws Exception {
        until("the main list", ImUiTest::onMainList);
        select(list("searchList"), "bob");
        menu(1082);
        Emu.press(-6);
        until("the row gone", () -> list("searchList").find("bob") == null);
        // Deleting the row also empties bob's stored conversation.
        assertEquals(0, ConversationStore.getEntries("bob").length);
    }

    @Test
    public void r_groupRowsStaySortedAndRefuseDuplicates() throws Exception {
        FormScreen f = new FormScreen(AppContext.instance);
        ListItem group = ListItem.createGroup(f, "g", 0, 0, "0", true, false);
        // Two rows share the key a, so add refuses the second one and only 3 of the 4 go in.
        // Walking the group then gives them in the order abc.
        String[][] rows = {{"b", "2b"}, {"c", "3c"}, {"a", "1a"}, {"a", "0a"}};
        int added = 0;
        for (String[] row : rows) {
            ListItem entry = ListItem.createEntry(f, row[0], (short) 0, row[1]);
            entry.key = row[0];
            added += group.add(entry) ? 1 : 0;
        }
        assertEquals(3, added);
        // onEnter(-2) puts the focus on the first row. handleKey(-2) returns false past the last
        // row, and -3 is still handled, leaving no row text.
        group.onEnter(-2);
        StringBuilder order = new StringBuilder(group.getText());
        while (group.handleKey(-2)) {
            order.append(group.getText());
        }
        assertEquals("abc", order.toString());
        assertTrue(group.handleKey(-3));
        assertEquals("", group.getText());
    }

    /**
     * Joins the item texts in link order, so any lost or repeated link shows in the result.
     */
    static String chain(FormScreen f) {
        StringBuilder text = new StringBuilder();
        for (Item i = f.firstItem; i != null; i = i.next) {
            text.append(((FormItem) i).getText());
        }
        return text.toString();
    }

    /**
     * Marked type 1 and kept out of the rows, which places it in the form's trailing block.
     */
    static Item trailing(FormScreen f, String text) {
        Item item = FormItem.createLabel(f, text);
        item.inRows = false;
        item.type = 1;
        return item;
    }

    @Test
    public void s_replacedAndRemovedItemsLeaveTheFormWhole() throws Exception {
        // rows go in front of the trailing block (type 1), other items after the last one
        FormScreen f = new FormScreen(AppContext.instance);
        f.addItem(FormItem.createLabel(f, "a"), false);
        Item last = trailing(f, "x");
        f.addItem(last, false);
        // t takes x's place; b then goes in front of the trailing block, and c after t.
        f.replaceItem(last, trailing(f, "t"));
        f.addItem(FormItem.createLabel(f, "b"), false);
        f.addItem(trailing(f, "c"), false);
        assertEquals("abtc", chain(f));
        // 500 add and remove rounds must leave the links whole, so d still goes after c.
        for (int i = 0; i < 500; i++) {
            Item gone = trailing(f, "y");
            f.addItem(gone, false);
            f.removeItem(gone);
        }
        f.addItem(trailing(f, "d"), false);
        assertEquals("abtcd", chain(f));
    }

    @Test
    public void z_exitAsksTwiceAndKeepsTheSession() throws Exception {
        until("the main list", ImUiTest::onMainList);
        Emu.press(-7);
        // The first -7 asks (string 1090) and the second -7 cancels. Then -7 with -6 as the last
        // key ends the MIDlet.
        assertTrue(shows(Strings.get(1090)));
        Emu.press(-7);
        until("the main list", ImUiTest::onMainList);
        Emu.press(-7);
        Emu.lastKey(-6);
        Emu.waitFor("the end", () -> Emu.ended(ImClientMidlet.class));
        // Setting 3 stays non-empty after exit; this kept session is what ImRestoreTest resumes.
        assertNotNull(AppConfig.getSetting((short) 3));
        assertFalse("".equals(AppConfig.getSetting((short) 3)));
    }
}
