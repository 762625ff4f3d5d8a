/*
 * Boots the IM client under the Emu harness with its idle limit raised to one second, then checks
 * the rules underneath it, one test at a time in name order. The first test relies on the fresh
 * boot, because it waits on the chooser screen for the idle prompt. Later tests call helpers
 * directly: list splitting, MD5, reply parsing into a chain of transactions, request encoding,
 * keyed record storage with a cipher, and text formatting. The last two tests drive HttpTransport
 * against one local HttpServer. They share its static latch and result maps, and j releases the
 * held /hang request only at its end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import unnamed.AppBase;
import unnamed.AppContext;
import unnamed.BackgroundTask;
import unnamed.HashUtil;
import unnamed.HttpTransport;
import unnamed.ImClientMidlet;
import unnamed.ListEntry;
import unnamed.MessageEncoder;
import unnamed.RecordFile;
import unnamed.RequestPacket;
import unnamed.ResultListener;
import unnamed.ScreenRenderer;
import unnamed.ServerResponse;
import unnamed.StringUtil;
import unnamed.Strings;
import unnamed.WvRequestBuilder;

/** The IM client booted with a one-second idle limit; then the rules its protocol, transport and storage rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImCoreTest {

    @BeforeClass
    public static void boot() throws Exception {
        // The jad edit swaps the idle setting of 0 for 1, which gives the one-second limit this
        // class is booted with.
        Emu.boot(ImClientMidlet.class, Emu.jad("IdleTimeBeforeBackground: 0", "IdleTimeBeforeBackground: 1"));
        Emu.waitFor("the network chooser", () -> AppContext.state == 7 && ScreenRenderer.getCurrent() != null);
    }

    @Test
    public void a_idlePromptAfterNoKeysAndOkResumes() throws Exception {
        // The chooser is captured before waiting, so any change of current screen counts as the
        // prompt appearing.
        Object chooser = ScreenRenderer.getCurrent();
        Emu.waitFor("the idle prompt", () -> ScreenRenderer.getCurrent() != chooser);
        assertTrue(ImAimTest.shownText().contains(Strings.get(64)));
        // The -6 key answers OK on the prompt; afterwards the app must still be on the chooser,
        // state 7, with paused cleared and the prompt text gone.
        Emu.press(-6);
        assertEquals(7, AppContext.state);
        assertFalse((Boolean) Emu.field(AppBase.class, "paused"));
        assertTrue(ImAimTest.shownText().indexOf(Strings.get(64)) < 0);
    }

    @Test
    public void b_splitListCountsTerminatedItems() {
        // A ';' ends each item and a trailing ';' adds no empty item, so the doubled ";;" at the
        // end yields one empty last item, not two.
        assertEquals(47, StringUtil.splitList("0;;0;;;;;2;;0;0;2;0;0;0;;20;0;4000;4000;800;800;90000;0;2500;1;;5000;"
                + "200;3600;2;9;0;0;0;;;;2;;;-1;-1;-1;-1;-1;;").length);
        // An unterminated last item still counts: "0;0" gives two items. For "a;;", the first ';'
        // ends "a" and the second ends "", so the result has two items.
        assertArrayEquals(new String[] {"0", "0"}, StringUtil.splitList("0;0"));
        assertArrayEquals(new String[] {"a", ""}, StringUtil.splitList("a;;"));
        // Each network's settings property must split into 49 fields; the network name is the
        // failure message.
        for (String network : new String[] {"aim", "msn", "yahoo"}) {
            assertEquals(network, 49, StringUtil.splitList(StringUtil.getAppProperty("im" + network, "")).length);
        }
    }

    @Test
    public void c_md5MatchesTheVectorsAndHashesRawDigestsBytewise() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashUtil.md5Hex(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.md5Hex("abc"));
        // md5Raw output is placed inside a Java string, so its characters can exceed 0x7f.
        String text = "nonce" + HashUtil.md5Raw("secret") + "AOL Instant Messenger (SM)";
        // The reference digest hashes each char as one ISO-8859-1 byte, so md5Hex must hash
        // bytewise rather than UTF-8-encoding the raw digest chars.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        assertEquals(hex.toString(), HashUtil.md5Hex(text));
    }

    @Test
    public void d_replyBodyGivesAChainOfTransactions() {
        // The namespace attribute on TransactionContent must not stop the parser from finding the
        // content.
        String tc = "<TransactionContent xmlns=\"http://www.wireless-village.org/TRC1.1\">";
        // The body mixes an XML declaration, a comment, namespaces, and both named and numeric
        // entities, all of which the parser has to pass over or decode.
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- x --><WV-CSP-Message xmlns=\"a\"><Session>"
                + "<SessionDescriptor><SessionType>Inband</SessionType><SessionID>S1</SessionID></SessionDescriptor>"
                + "<Transaction><TransactionDescriptor><TransactionMode>Response</TransactionMode><TransactionID>7"
                + "</TransactionID><Poll>T</Poll></TransactionDescriptor>" + tc + "<ListManage-Response><Result><Code>"
                + "200</Code></Result><NickList><NickName><Name>B &amp; &#66;</Name><UserID>wv:bob</UserID></NickName>"
                + "<UserID>wv:carol</UserID></NickList></ListManage-Response></TransactionContent></Transaction>"
                + "<Transaction><TransactionDescriptor><TransactionMode>Request</TransactionMode><TransactionID>s1"
                + "</TransactionID></TransactionDescriptor>" + tc + "<PresenceNotification-Request><Presence><UserID>"
                + "wv:bob</UserID><PresenceSubList xmlns=\"p\"><OnlineStatus><Qualifier>T</Qualifier><PresenceValue>T"
                + "</PresenceValue></OnlineStatus><ClientInfo><Qualifier>T</Qualifier><ClientType>MOBILE_PHONE"
                + "</ClientType></ClientInfo></PresenceSubList></Presence></PresenceNotification-Request>"
                + "</TransactionContent></Transaction><Transaction><TransactionDescriptor><TransactionMode>Request"
                + "</TransactionMode><TransactionID>s2</TransactionID></TransactionDescriptor>" + tc + "<NewMessage>"
                + "<MessageInfo><MessageID>m3</MessageID><Sender><User><UserID>wv:bob</UserID></User></Sender>"
                + "</MessageInfo><ContentData>a &lt;b&gt;</ContentData></NewMessage></TransactionContent></Transaction>"
                + "</Session></WV-CSP-Message>";
        ServerResponse r = ServerResponse.parseBytes(body.getBytes(StandardCharsets.UTF_8), null);
        assertEquals("ML", r.type);
        // A Response-mode transaction is not a push, and its Poll element of T sets
        // statusRequested.
        assertFalse(r.isPush(false));
        assertTrue(r.statusRequested);
        assertEquals("7", r.transactionId());
        assertEquals("S1", r.sessionId());
        assertEquals("200", r.statusCode());
        // A NickName becomes a two-element vector of name and id, with "&amp;" and "&#66;" decoded
        // to give "B & B"; a bare UserID stays a plain string.
        Vector names = (Vector) r.get("UN");
        assertEquals("B & B", ((Vector) names.elementAt(0)).elementAt(0));
        assertEquals("wv:bob", ((Vector) names.elementAt(0)).elementAt(1));
        assertEquals("wv:carol", names.elementAt(1));
        // next() steps to the following Transaction in the same message, each parsed with its own
        // type.
        ServerResponse pn = r.next();
        assertEquals("PN", pn.type);
        // Request-mode transactions from the server count as pushes.
        assertTrue(pn.isPush(false));
        // Presence is nested: the user id, then attribute vectors, where ClientInfo holds its
        // qualifier plus a list of name/value pairs.
        Vector presence = (Vector) ((Vector) pn.get("PR")).elementAt(0);
        assertEquals("wv:bob", presence.elementAt(0));
        Vector attributes = (Vector) presence.elementAt(1);
        assertEquals("[OS, T]", attributes.elementAt(0).toString());
        assertEquals(2, ((Vector) attributes.elementAt(1)).size());
        assertEquals("[[CT, MOBILE_PHONE]]", ((Vector) attributes.elementAt(1)).elementAt(1).toString());
        ServerResponse nm = pn.next();
        assertEquals("NM", nm.type);
        assertTrue(nm.isPush(false));
        assertEquals("wv:bob", nm.get("SE"));
        assertEquals("a <b>", nm.get("MC"));
        assertEquals("m3", nm.get("MI"));
        // The end of the chain is null.
        assertNull(nm.next());
        // Mismatched tags, an unknown entity and empty input all give null rather than an
        // exception.
        assertNull(ServerResponse.parseText("<a><b></a>", null));
        assertNull(ServerResponse.parseText("<a>&bogus;</a>", null));
        assertNull(ServerResponse.parseBytes(new byte[0], null));
    }

    @Test
    public void e_encoderBuildsTheRequestOfThePacketType() {
        RequestPacket p = new RequestPacket((short) 19, new String[] {"alice", "bob", "hi & bye", "text/plain", null},
                null, null, null);
        // Packet ids are numeric and rise with each new packet, so one made later compares
        // greater.
        assertTrue(Integer.parseInt(new RequestPacket((short) 4, null, null, null, null).id) > Integer.parseInt(p.id));
        byte[] expected = new WvRequestBuilder(p.id).buildSendMessage("alice", "bob", "hi & bye", "text/plain", null);
        // Encoding a single type-19 packet in format 1 must give exactly the bytes the builder
        // makes for the same id and arguments.
        assertArrayEquals(expected, MessageEncoder.encode(new RequestPacket[] {p}, (short) 1));
        try {
            // A packet type with no builder is refused with IllegalArgumentException.
            MessageEncoder.encode(new RequestPacket[] {new RequestPacket((short) 9, null, null, null, null)}, (short) 1);
            fail("type 9 has no builder");
        } catch (IllegalArgumentException expectedError) {
            // the transport reports 2004
        }
        try {
            // Format 2 is refused even for a type that has a builder.
            MessageEncoder.encode(new RequestPacket[] {p}, (short) 2);
            fail("only XML is built");
        } catch (IllegalArgumentException expectedError) {
            // the transport reports 2004
        }
    }

    @Test
    public void f_recordFileKeepsKeyedArraysAndCiphersValues() throws Exception {
        RecordFile file = new RecordFile("IMTEST", -1, -1, true);
        // A missing key reads as an empty array, not null.
        assertEquals(0, file.readEntries("a").length);
        assertTrue(file.writeEntries("a", new String[] {"1", "", "three"}));
        // append adds to the end of the key's existing array; the empty middle entry survives the
        // round trip.
        file.append("a", new String[] {"4"});
        assertTrue(file.appendEntry("b", "x"));
        file.close();
        // Reading after close works, so the file reopens its store on demand.
        assertArrayEquals(new String[] {"1", "", "three", "4"}, file.readEntries("a"));
        assertEquals(2, file.getKeys().length);
        assertTrue(file.exists("b") && file.getSize("b") > 0);
        // clear drops every key, yet the same object stays usable for new writes.
        file.clear();
        assertEquals(0, file.getKeys().length);
        assertTrue(file.writeEntries("c", new String[] {"y"}));
        assertArrayEquals(new String[] {"y"}, file.readEntries("c"));
        RecordFile small = new RecordFile("IMTEST2", 40, 30, true);
        // A value over the second limit of 30 is refused, while "short" fits.
        assertFalse(small.writeEntries("k", new String[] {"a value longer than thirty bytes"}));
        assertTrue(small.writeEntries("k", new String[] {"short"}));
        // This 20-character value is under 30 yet refused while "k" is held, so the first limit of
        // 40 applies across the whole file.
        assertFalse(small.writeEntries("l", new String[] {"a value of 20 chars!"}));

        // The fifth argument ciphers stored values.
        RecordFile secret = new RecordFile("IMTEST3", -1, -1, true, "key");
        secret.writeEntries("pw", new String[] {"plain text"});
        secret.close();
        // The record is read straight from RMS to prove that the bytes held are not the plain
        // text, while readEntries still returns it deciphered.
        RecordStore rs = RecordStore.openRecordStore("IMTEST3", false);
        String stored = new String(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId()), "ISO-8859-1");
        rs.closeRecordStore();
        assertFalse(stored.contains("plain text"));
        assertArrayEquals(new String[] {"plain text"}, secret.readEntries("pw"));
        // Empty text ciphers and deciphers to empty.
        assertEquals("", StringUtil.encrypt("key", ""));
        assertEquals("", StringUtil.decrypt("key", ""));
    }

    @Test
    public void g_textsLeaveOutThePartForArgumentsWhenNoneAreGiven() {
        assertEquals("Unknown contact", Strings.get(1011));
        // With no arguments the text drops its bracketed part; with two, for example "531" and
        // "gone", that part is filled in.
        assertEquals("Unknown contact (531 gone)", Strings.format(1011, new String[] {"531", "gone"}));
    }

    @Test
    public void h_deleteListRequestIsNamed() {
        // The list name is prefixed with "wv:" inside a ContactList element.
        String xml = new String(new WvRequestBuilder("5").buildDeleteList("alice/old"), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<DeleteList-Request><ContactList>wv:alice/old</ContactList></DeleteList-Request>"));
    }

    /**
     * Created by the first queue call and reused by both transport tests.
     */
    static HttpServer web;
    /**
     * Holds the /hang handler until j counts it down.
     */
    static final CountDownLatch release = new CountDownLatch(1);
    /**
     * The Ozdata header each path sent, stored as "null" when the header is absent.
     */
    static final Map<String, String> cookieSent = new ConcurrentHashMap<>();
    /**
     * Final status per listener tag; queue passes the path as the tag.
     */
    static final Map<Object, Integer> completed = new ConcurrentHashMap<>();

    /** One queued SendMessage to path on a local server that answers "x", or holds /hang until release. */
    static ListEntry queue(String path, String cookieLabel, int level) throws Exception {
        if (web == null) {
            web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool keeps a held /hang from blocking the other requests.
            web.setExecutor(Executors.newCachedThreadPool());
            web.createContext("/", ex -> {
                String p = ex.getRequestURI().getPath();
                cookieSent.put(p, String.valueOf(ex.getRequestHeaders().getFirst("Ozdata")));
                try {
                    if (p.equals("/hang")) {
                        // An interrupt ends the wait and the handler answers at once.
                        release.await();
                    }
                } catch (InterruptedException e) {
                    // answer now
                }
                // The body is the single byte 'x', matching the length of 1.
                ex.sendResponseHeaders(200, 1);
                ex.getResponseBody().write('x');
                ex.close();
            });
            web.start();
        }
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + path;
        RequestPacket p = new RequestPacket((short) 19, new String[] {"alice", "bob", "hi", "text/plain", null}, null, null, null);
        ListEntry entry = new ListEntry(new RequestPacket[] {p}, new ResultListener() {
            public void onComplete(int status, String message, ServerResponse result, Object tag) {
                completed.put(tag, status);
            }
        }, path, p.id, null);
        entry.setDisplayInfo(url, (short) 1, (short) level, (short) 0, "application/vnd.wv.csp.xml", false, (short) 0,
                (short) 0, cookieLabel, null, url, url);
        // The entry joins the transport's queue, which posts it on its own worker.
        HttpTransport.getInstance(AppContext.instance).addTransaction(entry, true);
        return entry;
    }

    @Test
    public void i_cookiesPastTheTwoSlotsAreSkippedAndAReplyWithoutOneKeepsTheStoredValue() throws Exception {
        HttpTransport t = HttpTransport.getInstance(AppContext.instance);
        Field names = HttpTransport.class.getDeclaredField("cookieNames");
        names.setAccessible(true);
        // Only two cookie slots exist, so "third" at index 2 gets no cookie. Slot 1, "ozdata", is
        // seeded so that its header value is "abc".
        names.set(null, new String[] {"first", "ozdata", "third"});
        ((String[][]) Emu.field(t, "cookieExtras"))[1] = new String[] {"http://127.0.0.1", "1000;abc"};
        ((String[]) Emu.field(t, "cookieTokens"))[1] = "tok=";
        ((String[]) Emu.field(t, "cookieHosts"))[1] = "max=";
        queue("/third", "third", 0);
        queue("/oz1", "ozdata", 0);
        queue("/oz2", "ozdata", 0);
        Emu.waitFor("three replies", () -> completed.size() == 3);
        // The request under the skipped cookie name still completes with status 0.
        assertEquals(0, (int) completed.get("/third"));
        assertEquals("abc", cookieSent.get("/oz1"));
        // The first reply carried no cookie, so the second post still sends the stored "abc".
        assertEquals("abc", cookieSent.get("/oz2"));
    }

    @Test
    public void j_overdueAttemptFailsItselfNotTheUrgentOneQueuedAhead() throws Exception {
        HttpTransport t = HttpTransport.getInstance(AppContext.instance);
        // The /hang post stays open until release, keeping it as currentTransaction.
        ListEntry stuck = queue("/hang", null, 0);
        Emu.waitFor("the hanging post", () -> cookieSent.containsKey("/hang") && t.currentTransaction == stuck);
        // Level 1 queues this entry as urgent behind the stuck one; the next lines push the
        // worker's start time 100 seconds back and wake the poll worker to check it.
        queue("/urgent", null, 1);
        ((BackgroundTask) Emu.field(t, "transactionWorker")).startTime -= 100000;
        ((BackgroundTask) Emu.field(t, "pollWorker")).wake();
        Emu.waitFor("the overdue failure", () -> completed.containsKey("/hang"));
        // Only the overdue attempt fails, with 2001; the urgent one then gets its reply with
        // status 0.
        assertEquals(2001, (int) completed.get("/hang"));
        Emu.waitFor("the urgent reply", () -> completed.containsKey("/urgent"));
        assertEquals(0, (int) completed.get("/urgent"));
        // The release frees the server thread still held on /hang.
        release.countDown();
    }
}
