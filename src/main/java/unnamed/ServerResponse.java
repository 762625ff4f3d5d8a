/*
 * Turns a reply body into a chain of ServerResponse objects. parseXml builds a tree of Node
 * elements, parseText walks the Transaction children of the root's Session element, and
 * fromTransaction reads each descriptor, maps the first content element to a short type through
 * TYPES and lets readValues copy the fields that type needs into the values table. Instances are
 * built only here, through the private constructor, and are read through get, the accessors and
 * next.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One parsed transaction of a server reply. A reply body holding several transactions (the
 * answer and the pushes queued for the session) gives a chain linked by next(). The values read
 * by the protocol logic are stored under two-letter keys (see get).
 */
public final class ServerResponse {
    /** Two-letter code of the content element, or the element name when it has none. */
    public String type;
    /** True when the server asks for a status request (TransactionDescriptor/Poll "T"). */
    public boolean statusRequested;

    private String transactionId;
    private String sessionId;
    private String mode;
    private String code;
    private String description;
    private String loginToken;
    private Hashtable values = new Hashtable();
    private ServerResponse next;

    /**
     * Pairs of element name and code, read two at a time; an element not listed keeps its full
     * name as type and gets no values.
     */
    private static final String[] TYPES = {
        "Login-Response", "RL", "Status", "ST", "Service-Response", "QS",
        "ClientCapability-Response", "PC", "GetList-Response", "LG", "ListManage-Response", "ML",
        "GetPresence-Response", "PG", "PresenceNotification-Request", "PN", "NewMessage", "NM",
        "PresenceAuth-Request", "PR", "Disconnect", "DI", "GetBlockedList-Response", "BG",
        "KeepAlive-Response", "AK", "SendMessage-Response", "SM"
    };

    private ServerResponse() {
    }

    /**
     * The body is read as UTF-8. sent is not used. Null for an empty or malformed body.
     */
    public static final ServerResponse parseBytes(byte[] body, RequestPacket[] sent) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            return parseText(new String(body, "UTF-8"), sent);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset instead of failing.
            return parseText(new String(body), sent);
        }
    }

    public static final ServerResponse parseText(String body, RequestPacket[] sent) {
        if (body == null || body.length() == 0) {
            return null;
        }
        // Any XML error gives null here, so the caller sees a malformed body the same way as an
        // empty one.
        Node root = parseXml(body);
        if (root == null) {
            return null;
        }
        Node session = root.child("Session");
        if (session == null) {
            return null;
        }
        // The envelope's session id is the default for every transaction; a SessionID directly
        // inside a content element overrides it for that transaction only.
        String outerSession = session.path("SessionDescriptor/SessionID");
        ServerResponse first = null;
        ServerResponse last = null;
        // Children other than Transaction, such as SessionDescriptor, are skipped; a Session with
        // no Transaction gives null.
        for (int i = 0; i < session.children.size(); i++) {
            Node transaction = (Node) session.children.elementAt(i);
            if (!transaction.name.equals("Transaction")) {
                continue;
            }
            ServerResponse response = fromTransaction(transaction, outerSession);
            if (first == null) {
                first = response;
            } else {
                // Transactions are linked in document order, so next walks them as the server sent
                // them.
                last.next = response;
            }
            last = response;
        }
        return first;
    }

    private static ServerResponse fromTransaction(Node transaction, String outerSession) {
        ServerResponse r = new ServerResponse();
        r.transactionId = transaction.path("TransactionDescriptor/TransactionID");
        r.mode = transaction.path("TransactionDescriptor/TransactionMode");
        // Only the exact text T counts; a missing Poll or any other value leaves statusRequested
        // false.
        r.statusRequested = "T".equals(transaction.path("TransactionDescriptor/Poll"));
        Node ext = transaction.child("ExtBlock");
        if (ext != null) {
            // The token is searched at any depth below ExtBlock, first match in document order.
            Node token = ext.find("Login-Token");
            if (token != null) {
                r.loginToken = token.text();
            }
        }
        Node wrapper = transaction.child("TransactionContent");
        Node content = null;
        // Only the first child element of TransactionContent is read; further ones are ignored.
        if (wrapper != null && wrapper.children.size() > 0) {
            content = (Node) wrapper.children.elementAt(0);
        }
        r.sessionId = outerSession;
        // With no content the type is "" and code, description and values stay empty, so
        // statusCode returns null.
        if (content == null) {
            r.type = "";
            return r;
        }
        r.type = content.name;
        // The loop steps by two over names; names are unique, so at most one matches. Example:
        // "NewMessage" at index 16 makes the type "NM".
        for (int i = 0; i < TYPES.length; i += 2) {
            if (TYPES[i].equals(content.name)) {
                r.type = TYPES[i + 1];
            }
        }
        String ownSession = content.path("SessionID");
        if (ownSession != null) {
            r.sessionId = ownSession;
        }
        // Code and Description come from a Result directly under the content element; each is null
        // when absent.
        r.code = content.path("Result/Code");
        r.description = content.path("Result/Description");
        r.readValues(content);
        return r;
    }

    private void readValues(Node content) {
        // Each branch stores only keys whose element was found, since put drops nulls; readers
        // must treat a missing key as an absent element.
        if (type.equals("RL") || type.equals("AK")) {
            put("KA", content.path("KeepAliveTime"));
            put("NO", content.path("Nonce"));
            put("DI", content.path("DigestSchema"));
        } else if (type.equals("PC")) {
            Vector settings = new Vector();
            Vector all = new Vector();
            // collect with null gathers every descendant, so addresses, ports and methods are
            // found at any depth and in document order.
            content.collect(null, all);
            Vector methods = new Vector();
            for (int i = 0; i < all.size(); i++) {
                Node n = (Node) all.elementAt(i);
                if (n.name.equals("TCPAddress")) {
                    settings.addElement(pair("TA", n.text()));
                } else if (n.name.equals("TCPPort")) {
                    settings.addElement(pair("TP", n.text()));
                } else if (n.name.equals("SupportedCIRMethod")) {
                    String method = n.text();
                    if (method.equals("STCP")) {
                        methods.addElement("ST");
                    } else if (method.equals("SSMS")) {
                        methods.addElement("SS");
                    }
                }
            }
            // Example: one STCP method stores pair("SC", "ST"); STCP and SSMS store pair("SC",
            // Vector of "ST" and "SS"). With none no SC entry is added, and AP is stored even when
            // empty.
            if (methods.size() == 1) {
                settings.addElement(pair("SC", methods.elementAt(0)));
            } else if (methods.size() > 1) {
                settings.addElement(pair("SC", methods));
            }
            put("AP", settings);
        } else if (type.equals("LG")) {
            put("DC", content.path("DefaultContactList"));
            // One ContactList descendant gives a String under CL, several a Vector, so readers
            // must test the type.
            putAll("CL", content, "ContactList");
        } else if (type.equals("ML")) {
            Node nicks = content.child("NickList");
            if (nicks != null) {
                Vector users = new Vector();
                for (int i = 0; i < nicks.children.size(); i++) {
                    Node n = (Node) nicks.children.elementAt(i);
                    // A NickName entry becomes pair(name, user id) and a bare UserID entry a plain
                    // String, so UN mixes both shapes.
                    if (n.name.equals("NickName")) {
                        users.addElement(pair(n.path("Name"), n.path("UserID")));
                    } else if (n.name.equals("UserID")) {
                        users.addElement(n.text());
                    }
                }
                put("UN", users);
            }
        } else if (type.equals("PG") || type.equals("PN")) {
            Vector presences = new Vector();
            Vector found = new Vector();
            // Every Presence element at any depth is taken, each giving pair(user id, Vector of
            // attribute pairs).
            content.collect("Presence", found);
            for (int i = 0; i < found.size(); i++) {
                Node presence = (Node) found.elementAt(i);
                Vector attributes = new Vector();
                Node sub = presence.child("PresenceSubList");
                for (int j = 0; sub != null && j < sub.children.size(); j++) {
                    Node a = (Node) sub.children.elementAt(j);
                    // The value is the PresenceValue child of the attribute; a missing one becomes
                    // "" through pair.
                    String value = a.path("PresenceValue");
                    if (a.name.equals("OnlineStatus")) {
                        attributes.addElement(pair("OS", value));
                    } else if (a.name.equals("UserAvailability")) {
                        attributes.addElement(pair("UA", value));
                    } else if (a.name.equals("Alias")) {
                        attributes.addElement(pair("AI", value));
                    } else if (a.name.equals("CommCap")) {
                        // CommCap records only its presence, with "" as value; ClientInfo nests
                        // one pair ("CT", client type) in a Vector.
                        attributes.addElement(pair("CC", ""));
                    } else if (a.name.equals("ClientInfo")) {
                        Vector info = new Vector();
                        info.addElement(pair("CT", a.path("ClientType")));
                        attributes.addElement(pair("CF", info));
                    }
                }
                presences.addElement(pair(presence.path("UserID"), attributes));
            }
            put("PR", presences);
        } else if (type.equals("NM")) {
            Node sender = content.find("Sender");
            if (sender != null) {
                put("SE", sender.path("User/UserID"));
                // SN is set only when the Sender has a Group child; the ScreenName is then
                // searched at any depth under Sender.
                Node screen = sender.path("Group") == null ? null : sender.find("ScreenName");
                if (screen != null) {
                    put("SN", pair(screen.path("SName"), screen.path("GroupID")));
                }
            }
            put("MC", content.path("ContentData"));
            // MessageID is the first such descendant anywhere in the content.
            Node id = content.find("MessageID");
            put("MI", id == null ? null : id.text());
        } else if (type.equals("PR")) {
            put("UI", content.path("UserID"));
        } else if (type.equals("BG")) {
            Node list = content.child("BlockList");
            if (list != null) {
                // UserID elements outside BlockList are not read.
                putAll("BL", list, "UserID");
            }
        }
    }

    /**
     * Null values are skipped because Hashtable.put throws on them; get then returns null for that
     * key.
     */
    private void put(String key, Object value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * One matching descendant is stored as a String, several as a Vector of String.
     */
    private void putAll(String key, Node parent, String name) {
        Vector found = new Vector();
        parent.collect(name, found);
        if (found.size() == 1) {
            put(key, ((Node) found.elementAt(0)).text());
        } else if (found.size() > 1) {
            Vector texts = new Vector();
            for (int i = 0; i < found.size(); i++) {
                texts.addElement(((Node) found.elementAt(i)).text());
            }
            put(key, texts);
        }
    }

    /**
     * Two-element Vector; a null second becomes "" so readers can cast without a null test, while
     * the first is kept as given.
     */
    private static Vector pair(Object first, Object second) {
        Vector v = new Vector(2);
        v.addElement(first);
        v.addElement(second == null ? "" : second);
        return v;
    }

    public final String transactionId() {
        return transactionId;
    }

    public final String sessionId() {
        return sessionId;
    }

    public final String statusCode() {
        return code;
    }

    public final String description() {
        return description;
    }

    public final Object get(String key) {
        return values.get(key);
    }

    public final String assignedClientId() {
        return loginToken;
    }

    /**
     * True for a transaction the server started (TransactionMode "Request").
     */
    public final boolean isPush(boolean ignored) {
        // Any other mode, or a missing one, gives false; the argument is not read.
        return "Request".equals(mode);
    }

    public final ServerResponse next() {
        return next;
    }

    /**
     * A small XML reader: declarations, comments and attributes are skipped, namespace prefixes
     * dropped, the five named entities and numeric references decoded. Malformed input gives null.
     */
    private static Node parseXml(String s) {
        // stack holds the open elements, innermost last; text goes to the innermost one and new
        // elements become its children.
        Vector stack = new Vector();
        Node root = null;
        int i = 0;
        int len = s.length();
        try {
            while (i < len) {
                char c = s.charAt(i);
                if (c != '<') {
                    int end = s.indexOf('<', i);
                    if (end == -1) {
                        end = len;
                    }
                    // Text between tags is decoded and appended, so an element's text joins all
                    // its direct pieces: "<a>x<b/>y</a>" gives a the text "xy". It is not trimmed.
                    if (!stack.isEmpty()) {
                        ((Node) stack.lastElement()).text.append(decode(s.substring(i, end)));
                    } else if (s.substring(i, end).trim().length() > 0) {
                        // Non-blank text outside the root element rejects the document; whitespace
                        // there is ignored.
                        return null;
                    }
                    i = end;
                } else if (s.startsWith("<?", i)) {
                    // Processing instructions, comments and other <! markup are skipped whole; a
                    // missing terminator throws in skipPast and the catch below returns null.
                    i = skipPast(s, i, "?>");
                } else if (s.startsWith("<!--", i)) {
                    i = skipPast(s, i, "-->");
                } else if (s.startsWith("<!", i)) {
                    i = skipPast(s, i, ">");
                } else if (s.startsWith("</", i)) {
                    int end = s.indexOf('>', i);
                    if (end == -1 || stack.isEmpty()) {
                        return null;
                    }
                    // A closing tag must match the innermost open element by local name, so
                    // "</wv:Session>" closes "<Session>".
                    String name = localName(s.substring(i + 2, end).trim());
                    Node open = (Node) stack.lastElement();
                    if (!open.name.equals(name)) {
                        return null;
                    }
                    stack.removeElementAt(stack.size() - 1);
                    i = end + 1;
                } else {
                    int j = i + 1;
                    // The element name ends at whitespace, '/' or '>'; "<>" or "< a>" gives an
                    // empty name and null.
                    while (j < len && " \t\r\n/>".indexOf(s.charAt(j)) == -1) {
                        j++;
                    }
                    if (j == i + 1) {
                        return null;
                    }
                    Node node = new Node(localName(s.substring(i + 1, j)));
                    char quote = 0;
                    // Attributes are skipped by scanning to the first '>' outside quotes, so a '>'
                    // inside a quoted value does not end the tag.
                    while (j < len && (quote != 0 || s.charAt(j) != '>')) {
                        char q = s.charAt(j);
                        if (quote == 0 && (q == '"' || q == '\'')) {
                            quote = q;
                        } else if (q == quote) {
                            quote = 0;
                        }
                        j++;
                    }
                    if (j >= len) {
                        return null;
                    }
                    // A '/' just before '>' marks an empty element, which is added to its parent
                    // but never opened.
                    boolean empty = s.charAt(j - 1) == '/';
                    if (stack.isEmpty()) {
                        // A second top-level element rejects the document.
                        if (root != null) {
                            return null;
                        }
                        root = node;
                    } else {
                        ((Node) stack.lastElement()).children.addElement(node);
                    }
                    if (!empty) {
                        stack.addElement(node);
                    }
                    i = j + 1;
                }
            }
        } catch (RuntimeException e) {
            // Unknown entities, bad numeric references and unterminated markup all throw and end
            // here.
            return null;
        }
        // Elements still open at the end mean truncated input.
        if (!stack.isEmpty()) {
            return null;
        }
        // Root is null when the input held no element at all, only whitespace or skipped markup.
        return root;
    }

    /**
     * Returns the index just past the terminator, which may be the end of s.
     */
    private static int skipPast(String s, int from, String end) {
        int pos = s.indexOf(end, from);
        if (pos == -1) {
            throw new IllegalArgumentException("unterminated markup");
        }
        return pos + end.length();
    }

    private static String localName(String name) {
        // Example: "wv:Session" gives "Session"; only the part after the first colon is kept.
        int colon = name.indexOf(':');
        return colon == -1 ? name : name.substring(colon + 1);
    }

    private static String decode(String text) {
        if (text.indexOf('&') == -1) {
            return text;
        }
        StringBuffer out = new StringBuffer(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semi;
            // An '&' with no ';' after it is copied as is; otherwise the text between them must be
            // a known entity or the parse fails.
            if (c != '&' || (semi = text.indexOf(';', i)) == -1) {
                out.append(c);
                i++;
                continue;
            }
            String entity = text.substring(i + 1, semi);
            if (entity.equals("amp")) {
                out.append('&');
            } else if (entity.equals("lt")) {
                out.append('<');
            } else if (entity.equals("gt")) {
                out.append('>');
            } else if (entity.equals("quot")) {
                out.append('"');
            } else if (entity.equals("apos")) {
                out.append('\'');
            } else if (entity.startsWith("#x") || entity.startsWith("#X")) {
                // Example: "&#x41;" and "&#65;" both give 'A'; the code is cast to one char.
                out.append((char) Integer.parseInt(entity.substring(2), 16));
            } else if (entity.startsWith("#")) {
                out.append((char) Integer.parseInt(entity.substring(1)));
            } else {
                throw new IllegalArgumentException("unknown entity");
            }
            i = semi + 1;
        }
        return out.toString();
    }

    /** One element: local name, own text and child elements. */
    private static final class Node {
        String name;
        StringBuffer text = new StringBuffer();
        Vector children = new Vector();

        Node(String name) {
            this.name = name;
        }

        String text() {
            return text.toString();
        }

        /**
         * First direct child with that name, or null; deeper elements are not searched.
         */
        Node child(String childName) {
            for (int i = 0; i < children.size(); i++) {
                Node n = (Node) children.elementAt(i);
                if (n.name.equals(childName)) {
                    return n;
                }
            }
            return null;
        }

        /** The text at a '/'-separated path of children, or null. */
        String path(String p) {
            Node n = this;
            int start = 0;
            // Walks one name per step: "Result/Code" takes child Result, then its child Code, and
            // any missing step ends with null.
            while (n != null && start <= p.length()) {
                int end = p.indexOf('/', start);
                if (end == -1) {
                    end = p.length();
                }
                n = n.child(p.substring(start, end));
                start = end + 1;
            }
            return n == null ? null : n.text();
        }

        /** The first descendant of that name, depth first. */
        Node find(String childName) {
            for (int i = 0; i < children.size(); i++) {
                Node n = (Node) children.elementAt(i);
                // A child is tested before its own subtree and before later siblings, which gives
                // the first match in document order.
                if (n.name.equals(childName)) {
                    return n;
                }
                Node deeper = n.find(childName);
                if (deeper != null) {
                    return deeper;
                }
            }
            return null;
        }

        /** Adds every descendant of that name (all with null) in document order. */
        void collect(String childName, Vector out) {
            for (int i = 0; i < children.size(); i++) {
                Node n = (Node) children.elementAt(i);
                if (childName == null || n.name.equals(childName)) {
                    out.addElement(n);
                }
                // Recurses after adding, so a parent always precedes its descendants in out.
                n.collect(childName, out);
            }
        }
    }
}
