// Stands in for the IM server of the IM client (008): speaks the Wireless-Village CSP 1.1 XML
// the client builds (WvRequestBuilder) and parses (ServerResponse) over HTTP POST /wv/<network>.
// Holds the accounts, contact lists and blocks of a plain data file (changes stay in memory),
// signs users in (MD5 digest on aim, password or login token elsewhere), keeps sessions and
// presence, and relays messages, presence changes and authorization requests between signed-in
// users; each user's pushes wait in its sessions until the client polls. Desktop Java.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each POST is read whole by handle and parsed by answer, which first ends sessions idle longer
 * than the keep-alive time, then dispatches on the tag of the first element inside
 * TransactionContent; any exception becomes an empty 400 reply, and client Status or
 * MessageDelivered responses get an empty 200. Only Login-Request works without a session; every
 * other request needs a SessionID of the same network, else status 604. The public queries and
 * answer all synchronize on the server, so they share the user, session, nonce and token maps
 * safely with the HTTP threads. Pushes for a user are added to every open session of that user and
 * leave only with a Polling-Request, except an authorization request for a user with no session,
 * which waits in authQueue until that user's next login. Presence is built separately for each
 * viewer, so a block or a refused authorization hides a user only from that viewer.
 */
public class ImServer extends LoopbackServer {

    private static final String DIGEST_KEY = "AOL Instant Messenger (SM)";
    private static final String CLIENT_KEY = "<CLIENT_KEY>";
    private static final String PA = " xmlns=\"http://www.wireless-village.org/PA1.1\"";

    /** One account: password, alias, lists (name -> member -> nick, null when none), blocks, presence. */
    private static final class User {
        String network;
        String id;
        String password;
        String alias;
        Map<String, Map<String, String>> lists = new LinkedHashMap<>();
        Set<String> blocked = new LinkedHashSet<>();
        Map<String, Boolean> answers = new HashMap<>();
        List<String> authQueue = new ArrayList<>();
        String onlineStatus = "T";
        String availability = "AVAILABLE";
        String presenceAlias;
        String clientType = "MOBILE_PHONE";
        String statusText;
    }

    private static final class Sess {
        String id;
        User user;
        List<String> pushes = new ArrayList<>();
        long lastUsed = System.currentTimeMillis();
    }

    private final int keepAliveSeconds;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Sess> sessions = new LinkedHashMap<>();
    private final Map<String, String> nonces = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom random = new SecureRandom();
    private int counter;

    public ImServer(int port, File accounts, int keepAliveSeconds) throws IOException {
        super(port);
        this.keepAliveSeconds = keepAliveSeconds;
        load(accounts);
        server.createContext("/wv/", this::handle);
    }

    /** One line per request: "<path?query> <element> <user or detail>". */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public synchronized boolean isOnline(String network, String user) {
        return online(users.get(network + " " + user));
    }

    public synchronized String availability(String network, String user) {
        return users.get(network + " " + user).availability;
    }

    /** The member's nick in the owner's list, "" when it has none, null when not listed. */
    public synchronized String nick(String network, String owner, String list, String member) {
        Map<String, String> members = users.get(network + " " + owner).lists.get(list);
        if (members == null || !members.containsKey(member)) {
            return null;
        }
        String nick = members.get(member);
        return nick == null ? "" : nick;
    }

    public synchronized boolean isBlocked(String network, String owner, String member) {
        return users.get(network + " " + owner).blocked.contains(member);
    }

    /** The answer the answerer gave to the asker's authorization request, null when none. */
    public synchronized Boolean answer(String network, String answerer, String asker) {
        return users.get(network + " " + answerer).answers.get(asker);
    }

    private void load(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (line.trim().isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            if (f[0].equals("account") && f.length >= 5) {
                User u = new User();
                u.network = f[1];
                u.id = f[2];
                u.password = f[3];
                u.alias = line.trim().split("\\s+", 5)[4];
                u.presenceAlias = u.alias;
                users.put(u.network + " " + u.id, u);
            } else if (f[0].equals("contact") && f.length >= 5) {
                User owner = users.get(f[1] + " " + f[2]);
                owner.lists.computeIfAbsent(f[3], k -> new LinkedHashMap<>())
                        .put(f[4], f.length > 5 ? line.trim().split("\\s+", 6)[5] : null);
            } else if (f[0].equals("block") && f.length >= 4) {
                users.get(f[1] + " " + f[2]).blocked.add(f[3]);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String network = path.substring(path.lastIndexOf('/') + 1);
        String where = ex.getRequestURI().toString();
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0;) {
                bytes.write(chunk, 0, n);
            }
            body = bytes.toByteArray();
        }
        int code = 200;
        String reply;
        try {
            reply = answer(network, where, body);
        } catch (Exception e) {
            code = 400;
            reply = null;
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.wv.csp.xml");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private synchronized String answer(String network, String where, byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        Element root = builder.parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element session = child(root, "Session");
        Element transaction = child(session, "Transaction");
        String sessionId = text(path(session, "SessionDescriptor", "SessionID"));
        String tid = text(path(transaction, "TransactionDescriptor", "TransactionID"));
        String mode = text(path(transaction, "TransactionDescriptor", "TransactionMode"));
        Element content = firstChild(child(transaction, "TransactionContent"));
        String type = content == null ? "" : content.getTagName();
        expireSessions();
        if ("Response".equals(mode) && (type.equals("Status") || type.equals("MessageDelivered"))) {
            Sess s = sessions.get(sessionId);
            log.add(where + " " + type + " " + (s == null ? "" : s.user.id));
            return null;
        }
        if (type.equals("Login-Request")) {
            return login(network, where, transaction, content, tid);
        }
        Sess s = sessions.get(sessionId);
        log.add(where + " " + type + " " + (s == null ? "?" : s.user.id));
        if (s == null || !s.user.network.equals(network)) {
            return envelope(sessionId, tid, status(604, "Invalid session"), "", null);
        }
        s.lastUsed = System.currentTimeMillis();
        User me = s.user;
        String reply;
        switch (type) {
            // Service-Request and ClientCapability-Request get empty responses here, with nothing
            // negotiated; in Wireless-Village CSP these responses carry the agreed functions and
            // capabilities.
            case "Service-Request":
                reply = "<Service-Response/>";
                break;
            case "ClientCapability-Request":
                reply = "<ClientCapability-Response/>";
                break;
            case "GetList-Request":
                reply = getList(me);
                break;
            case "CreateList-Request":
                me.lists.putIfAbsent(listName(text(child(content, "ContactList"))), new LinkedHashMap<>());
                reply = status(200, "OK");
                break;
            case "ListManage-Request":
                reply = listManage(me, content);
                break;
            case "GetBlockedList-Request":
                StringBuilder ids = new StringBuilder();
                for (String b : me.blocked) {
                    ids.append("<UserID>wv:").append(esc(b)).append("</UserID>");
                }
                reply = "<GetBlockedList-Response><BlockList><InUse>T</InUse><EntityList>" + ids
                        + "</EntityList></BlockList></GetBlockedList-Response>";
                break;
            case "BlockEntity-Request":
                reply = block(me, content);
                break;
            case "UpdatePresence-Request":
                updatePresence(me, child(content, "PresenceSubList"));
                reply = status(200, "OK");
                break;
            case "GetPresence-Request":
                reply = getPresence(me, content);
                break;
            // Subscription requests are acknowledged but not recorded: presence is pushed to every
            // signed-in user who lists the changed user, whereas in Wireless-Village CSP presence
            // notifications follow from a subscription.
            case "SubscribePresence-Request":
            case "UnsubscribePresence-Request":
                reply = status(200, "OK");
                break;
            case "SendMessage-Request":
                reply = sendMessage(me, content);
                break;
            case "Polling-Request":
                if (s.pushes.isEmpty()) {
                    reply = status(200, "OK");
                    break;
                }
                String pushes = String.join("", s.pushes);
                s.pushes.clear();
                return envelope(s.id, null, null, pushes, null);
            case "PresenceAuth-User":
                User asker = users.get(network + " " + id(text(child(content, "UserID"))));
                if (asker != null) {
                    me.answers.put(asker.id, "T".equals(text(child(content, "Acceptance"))));
                    pushPresence(me, asker);
                }
                reply = status(200, "OK");
                break;
            case "KeepAlive-Request":
                reply = "<KeepAlive-Response>" + result(200, "OK") + "<KeepAliveTime>" + keepAliveSeconds
                        + "</KeepAliveTime></KeepAlive-Response>";
                break;
            case "Logout-Request":
                endSession(s);
                return envelope(s.id, tid, "<Disconnect>" + result(200, "OK") + "</Disconnect>", "", null);
            default:
                reply = status(400, "Bad request");
                break;
        }
        return envelope(s.id, tid, reply, "", null);
    }

    private String login(String network, String where, Element transaction, Element content, String tid)
            throws Exception {
        String userId = id(text(child(content, "UserID")));
        User u = users.get(network + " " + userId);
        String password = text(child(content, "Password"));
        String digest = text(child(content, "DigestBytes"));
        String schema = text(child(content, "DigestSchema"));
        Element ext = child(transaction, "ExtBlock");
        String token = text(ext == null ? null : child(ext, "Login-Token"));
        String autoLogin = text(ext == null ? null : child(ext, "Auto-Login"));
        boolean ok;
        String detail;
        if (password == null && digest == null && token == null && "MD5".equalsIgnoreCase(schema)) {
            String nonce = Long.toHexString(random.nextLong());
            nonces.put(network + " " + userId, nonce);
            log.add(where + " Login-Request " + userId + " challenge");
            return envelope(null, tid, "<Login-Response>" + result(401, "Further authorization required")
                    + "<Nonce>" + nonce + "</Nonce><DigestSchema>MD5</DigestSchema></Login-Response>", "", null);
        } else if (digest != null) {
            String n = nonces.get(network + " " + userId);
            String url = text(path(content, "ClientID", "URL"));
            ok = u != null && n != null && digest.equals(md5Hex(n + u.password + DIGEST_KEY)
                    + md5Hex(n + md5Raw(u.password) + DIGEST_KEY) + md5Hex(n + (url == null ? "" : url) + CLIENT_KEY));
            detail = "digest";
        } else if (password != null) {
            ok = u != null && password.equals(u.password);
            detail = "password";
        } else {
            ok = u != null && token != null && userId.equals(tokens.get(network + " " + token));
            detail = "token";
        }
        log.add(where + " Login-Request " + userId + " " + detail);
        if (!ok) {
            return envelope(null, tid, "<Login-Response>" + result(409, "Invalid user or password")
                    + "</Login-Response>", "", null);
        }
        Sess s = new Sess();
        s.id = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + (++counter);
        s.user = u;
        sessions.put(s.id, s);
        s.pushes.addAll(u.authQueue);
        u.authQueue.clear();
        u.onlineStatus = "T";
        u.availability = "AVAILABLE";
        pushPresenceToWatchers(u);
        String ext2 = "";
        if ("T".equals(autoLogin)) {
            String issued = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            tokens.put(network + " " + issued, u.id);
            ext2 = "<ExtBlock><Login-Token>" + issued + "</Login-Token></ExtBlock>";
        }
        return envelope(null, tid, "<Login-Response>" + result(200, "OK") + "<SessionID>" + s.id
                + "</SessionID><KeepAliveTime>" + keepAliveSeconds + "</KeepAliveTime></Login-Response>", "", ext2);
    }

    private String getList(User me) {
        StringBuilder lists = new StringBuilder();
        String first = null;
        for (String name : me.lists.keySet()) {
            String address = listAddress(me, name);
            first = first == null ? address : first;
            lists.append("<ContactList>").append(esc(address)).append("</ContactList>");
        }
        if (first != null) {
            lists.append("<DefaultContactList>").append(esc(first)).append("</DefaultContactList>");
        }
        return "<GetList-Response>" + lists + "</GetList-Response>";
    }

    /** "wv:<local part>/<list>[@<domain>]" of the owner's id. */
    private static String listAddress(User owner, String list) {
        int at = owner.id.indexOf('@');
        return "wv:" + (at < 0 ? owner.id + "/" + list : owner.id.substring(0, at) + "/" + list + owner.id.substring(at));
    }

    private String listManage(User me, Element content) {
        Map<String, String> members = me.lists.get(listName(text(child(content, "ContactList"))));
        if (members == null) {
            return "<ListManage-Response>" + result(531, "Unknown list") + "</ListManage-Response>";
        }
        Element add = child(content, "AddNickList");
        Element remove = child(content, "RemoveNickList");
        StringBuilder nicks = new StringBuilder();
        if (add != null) {
            Element nickName = child(add, "NickName");
            String member = id(text(nickName != null ? child(nickName, "UserID") : child(add, "UserID")));
            User other = users.get(me.network + " " + member);
            if (other == null) {
                return "<ListManage-Response>" + result(531, "Unknown user") + "</ListManage-Response>";
            }
            String nick = nickName != null ? text(child(nickName, "Name")) : null;
            members.put(member, nick);
            nicks.append(nickXml(member, nick));
            if (!lists(other, me.id) && !other.answers.containsKey(me.id)) {
                String request = "<PresenceAuth-Request><UserID>wv:" + esc(me.id) + "</UserID></PresenceAuth-Request>";
                if (!queue(other, request)) {
                    other.authQueue.add(transaction(request));
                }
            }
        } else if (remove != null) {
            String member = id(text(child(remove, "UserID")));
            if (!members.containsKey(member)) {
                return "<ListManage-Response>" + result(531, "Not in list") + "</ListManage-Response>";
            }
            members.remove(member);
        } else {
            for (Map.Entry<String, String> e : members.entrySet()) {
                nicks.append(nickXml(e.getKey(), e.getValue()));
            }
        }
        return "<ListManage-Response>" + result(200, "OK") + "<NickList>" + nicks + "</NickList></ListManage-Response>";
    }

    private static String nickXml(String member, String nick) {
        String userId = "<UserID>wv:" + esc(member) + "</UserID>";
        return nick == null ? userId : "<NickName><Name>" + esc(nick) + "</Name>" + userId + "</NickName>";
    }

    private String block(User me, Element content) {
        Element list = child(content, "BlockList");
        Element add = child(list, "AddList");
        Element remove = child(list, "RemoveList");
        String member = id(text(child(add != null ? add : remove, "UserID")));
        if (add != null) {
            me.blocked.add(member);
        } else {
            me.blocked.remove(member);
        }
        User other = users.get(me.network + " " + member);
        if (other != null) {
            pushPresence(me, other);
        }
        return status(200, "OK");
    }

    private void updatePresence(User me, Element sub) {
        for (Node n = sub == null ? null : sub.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String value = text(child(e, "PresenceValue"));
            switch (e.getTagName()) {
                case "OnlineStatus":
                    me.onlineStatus = value;
                    break;
                case "UserAvailability":
                    me.availability = value;
                    break;
                case "Alias":
                    me.presenceAlias = value;
                    break;
                case "StatusText":
                    me.statusText = value;
                    break;
                case "ClientInfo":
                    me.clientType = text(child(e, "ClientType"));
                    break;
                default:
                    break;
            }
        }
        pushPresenceToWatchers(me);
    }

    private String getPresence(User me, Element content) {
        StringBuilder entries = new StringBuilder();
        for (Node n = content.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            if (e.getTagName().equals("ContactList")) {
                Map<String, String> members = me.lists.get(listName(text(e)));
                for (String member : members == null ? Collections.<String>emptySet() : members.keySet()) {
                    User other = users.get(me.network + " " + member);
                    if (other != null) {
                        entries.append(presenceXml(other, me));
                    }
                }
            } else if (e.getTagName().equals("User")) {
                User other = users.get(me.network + " " + id(text(child(e, "UserID"))));
                if (other != null) {
                    entries.append(presenceXml(other, me));
                }
            }
        }
        return "<GetPresence-Response>" + result(200, "OK") + entries + "</GetPresence-Response>";
    }

    private String sendMessage(User me, Element content) {
        Element info = child(content, "MessageInfo");
        String to = id(text(path(info, "Recipient", "User", "UserID")));
        User other = users.get(me.network + " " + to);
        String messageId = "m" + (++counter);
        int code = 200;
        if (other == null) {
            code = 531;
        } else if (!online(other) || other.blocked.contains(me.id) || me.blocked.contains(other.id)) {
            code = 533;
        } else {
            String data = text(child(content, "ContentData"));
            queue(other, "<NewMessage><MessageInfo><MessageID>" + messageId + "</MessageID><ContentType>"
                    + esc(text(child(info, "ContentType"))) + "</ContentType><ContentSize>"
                    + (data == null ? 0 : data.length()) + "</ContentSize><Recipient><User><UserID>wv:" + esc(to)
                    + "</UserID></User></Recipient><Sender><User><UserID>wv:" + esc(me.id)
                    + "</UserID></User></Sender></MessageInfo><ContentData>" + esc(data == null ? "" : data)
                    + "</ContentData></NewMessage>");
        }
        return "<SendMessage-Response>" + result(code, code == 200 ? "OK" : code == 531 ? "Unknown user"
                : "Recipient not available") + "<MessageID>" + messageId + "</MessageID></SendMessage-Response>";
    }

    private String presenceXml(User who, User viewer) {
        boolean visible = online(who) && "T".equals(who.onlineStatus) && !who.blocked.contains(viewer.id)
                && !Boolean.FALSE.equals(who.answers.get(viewer.id));
        StringBuilder sub = new StringBuilder();
        sub.append(value("OnlineStatus", visible ? "T" : "F"));
        sub.append(value("UserAvailability", visible ? who.availability : "NOT_AVAILABLE"));
        sub.append(value("Alias", who.presenceAlias));
        if (visible) {
            sub.append("<ClientInfo><Qualifier>T</Qualifier><ClientType>").append(esc(who.clientType))
                    .append("</ClientType></ClientInfo>");
        }
        return "<Presence><UserID>wv:" + esc(who.id) + "</UserID><PresenceSubList" + PA + ">" + sub
                + "</PresenceSubList></Presence>";
    }

    private static String value(String name, String value) {
        return "<" + name + "><Qualifier>T</Qualifier><PresenceValue>" + esc(value == null ? "" : value)
                + "</PresenceValue></" + name + ">";
    }

    /** Queues the presence of who for every signed-in user who lists who. */
    private void pushPresenceToWatchers(User who) {
        for (User u : users.values()) {
            if (u.network.equals(who.network) && u != who && lists(u, who.id)) {
                pushPresence(who, u);
            }
        }
    }

    private void pushPresence(User who, User viewer) {
        queue(viewer, "<PresenceNotification-Request>" + presenceXml(who, viewer) + "</PresenceNotification-Request>");
    }

    /** Queues a pushed transaction on each session of u; false when u has none. */
    private boolean queue(User u, String content) {
        boolean any = false;
        for (Sess s : sessions.values()) {
            if (s.user == u) {
                s.pushes.add(transaction(content));
                any = true;
            }
        }
        return any;
    }

    private String transaction(String content) {
        return "<Transaction><TransactionDescriptor><TransactionMode>Request</TransactionMode><TransactionID>s"
                + (++counter) + "</TransactionID></TransactionDescriptor>"
                + "<TransactionContent xmlns=\"http://www.wireless-village.org/TRC1.1\">" + content
                + "</TransactionContent></Transaction>";
    }

    private static boolean lists(User owner, String member) {
        for (Map<String, String> members : owner.lists.values()) {
            if (members.containsKey(member)) {
                return true;
            }
        }
        return false;
    }

    private boolean online(User u) {
        for (Sess s : sessions.values()) {
            if (s.user == u) {
                return true;
            }
        }
        return false;
    }

    private void endSession(Sess s) {
        sessions.remove(s.id);
        if (!online(s.user)) {
            pushPresenceToWatchers(s.user);
        }
    }

    private void expireSessions() {
        long now = System.currentTimeMillis();
        for (Iterator<Sess> it = new ArrayList<>(sessions.values()).iterator(); it.hasNext();) {
            Sess s = it.next();
            if (now - s.lastUsed > keepAliveSeconds * 1000L) {
                endSession(s);
            }
        }
    }

    private static String envelope(String sessionId, String tid, String content, String pushes, String ext) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        x.append("<WV-CSP-Message xmlns=\"http://www.wireless-village.org/CSP1.1\"><Session>");
        x.append(sessionId == null ? "<SessionDescriptor><SessionType>Outband</SessionType></SessionDescriptor>"
                : "<SessionDescriptor><SessionType>Inband</SessionType><SessionID>" + esc(sessionId)
                        + "</SessionID></SessionDescriptor>");
        if (content != null) {
            x.append("<Transaction><TransactionDescriptor><TransactionMode>Response</TransactionMode><TransactionID>")
                    .append(esc(tid == null ? "" : tid)).append("</TransactionID><Poll>F</Poll></TransactionDescriptor>")
                    .append("<TransactionContent xmlns=\"http://www.wireless-village.org/TRC1.1\">").append(content)
                    .append("</TransactionContent>").append(ext == null ? "" : ext).append("</Transaction>");
        }
        x.append(pushes).append("</Session></WV-CSP-Message>");
        return x.toString();
    }

    private static String status(int code, String text) {
        return "<Status>" + result(code, text) + "</Status>";
    }

    private static String result(int code, String text) {
        return "<Result><Code>" + code + "</Code><Description>" + esc(text) + "</Description></Result>";
    }

    /** The list name of a list id: the text between the first '/' and the last '@'. */
    private static String listName(String listId) {
        String s = listId == null ? "" : listId;
        int slash = s.indexOf('/');
        int at = s.lastIndexOf('@');
        return s.substring(slash + 1, at > slash ? at : s.length());
    }

    private static String id(String userId) {
        String s = userId == null ? "" : userId.trim();
        return (s.startsWith("wv:") ? s.substring(3) : s).toLowerCase();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element path(Element e, String... names) {
        for (String name : names) {
            e = child(e, name);
        }
        return e;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }

    private static String md5Raw(String s) throws Exception {
        return new String(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)),
                StandardCharsets.ISO_8859_1);
    }

    private static String md5Hex(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (char c : md5Raw(s).toCharArray()) {
            hex.append(String.format("%02x", (int) c));
        }
        return hex.toString();
    }
}
