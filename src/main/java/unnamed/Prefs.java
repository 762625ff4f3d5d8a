/*
 * Keeps the signed-in user's contact lists as three parallel vectors (users, aliases, memberships)
 * indexed by position, plus the list ids, the blocked flags and an in-memory presence cache. load
 * rebuilds this state from one RecordFile entry, and save writes the same layout back: the lists,
 * the blocked ids, then a user, alias and list-id triple per user. dirty decides whether commit
 * saves. The collect methods sort positions into the main list's groups using presence, blocked
 * flags and the AppConfig network type, and touch forwards a user to the registered
 * FolderListScreen for a redraw. file and screen are static, so every instance shares one store
 * and one listener.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The contact lists of the signed-in user: the lists, who is in which list, each contact's alias,
 * and the blocked flags. They are kept in the store "IMBUDDY" under "<network>:<login id>".
 * Presence (online, status, client type) is kept in statusCache only. Positions are indexes into
 * the contact table; every ...At(position) method accepts -1 for a user who is not listed.
 */
public final class Prefs {
    /**
     * Opened lazily by getFile and shared by all instances; after close or remove closes it,
     * RecordFile reopens the store on its next call.
     */
    private static RecordFile file;
    private static FolderListScreen screen;

    /** user id to String[] { online "T"/"F", status, client type }. */
    public Hashtable statusCache = new Hashtable();
    public int totalLists = 0;

    private String key;
    /**
     * List ids in first-seen order; totalLists is set to its size by load, addList and refresh.
     */
    private Vector lists = new Vector();
    private Vector users = new Vector();
    /** Parallel to users: the alias and a Vector of list ids. */
    private Vector aliases = new Vector();
    private Vector memberships = new Vector();
    private Hashtable blocked = new Hashtable();
    private Hashtable quiet = new Hashtable();
    /**
     * Number of lists announced by addList whose contents are still awaited; finishLoading lowers
     * it by one and refresh sets it to zero.
     */
    private int pending = 0;
    /**
     * Set by every change to lists, members, aliases or blocked flags, and cleared by save and at
     * the end of load.
     */
    private boolean dirty = false;

    private Prefs(String key) {
        this.key = key;
    }

    private static RecordFile getFile() {
        if (file == null) {
            file = new RecordFile("IMBUDDY", -1, -1, true);
        }
        return file;
    }

    private static String keyOf(String userId) {
        // The network setting is joined to the user id, so the same login on two networks keeps
        // separate lists.
        return AppConfig.getSetting((short) 0) + ":" + userId;
    }

    /**
     * The stored lists of userId on the current network, or new empty ones.
     */
    public static final Prefs load(String userId) {
        Prefs prefs = new Prefs(keyOf(userId));
        // Fewer than two values (an absent key gives none) leaves everything empty.
        String[] stored = getFile().readEntries(prefs.key);
        if (stored.length >= 2) {
            String[] lists = StringUtil.splitList(stored[0]);
            for (int i = 0; i < lists.length; i++) {
                prefs.lists.addElement(lists[i]);
            }
            String[] blocked = StringUtil.splitList(stored[1]);
            for (int i = 0; i < blocked.length; i++) {
                prefs.blocked.put(blocked[i], "T");
            }
            // Triples start at index 2 as user, alias, list ids, and an incomplete trailing triple
            // is skipped. addToList runs first because setInfo only stores an alias for a user who
            // is already in users.
            for (int i = 2; i + 2 < stored.length; i += 3) {
                String user = stored[i];
                String[] memberOf = StringUtil.splitList(stored[i + 2]);
                for (int j = 0; j < memberOf.length; j++) {
                    prefs.addToList(user, memberOf[j]);
                }
                prefs.setInfo(user, stored[i + 1]);
            }
            prefs.totalLists = prefs.lists.size();
        }
        // The replay above marked the object dirty; clearing the flag keeps commit from rewriting
        // what was just read.
        prefs.dirty = false;
        return prefs;
    }

    public static final void remove(String userId) {
        getFile().remove(keyOf(userId));
        getFile().close();
    }

    /** The main list that receives row updates. */
    public static final void register(FolderListScreen listScreen) {
        screen = listScreen;
    }

    public static final void release(FolderListScreen listScreen) {
        if (screen == listScreen) {
            screen = null;
        }
    }

    /** One label per allowed own status type. */
    public static final String[] getStatusLabels() {
        int[] types = AppConfig.getAllowedTypes();
        String[] labels = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            labels[i] = AppConfig.getStatusName(types[i]);
        }
        return labels;
    }

    /** One icon (frame of the status strip) per allowed own status type. */
    public static final short[] getStatusIcons() {
        int[] types = AppConfig.getAllowedTypes();
        short[] icons = new short[types.length];
        for (int i = 0; i < types.length; i++) {
            icons[i] = (short) types[i];
        }
        return icons;
    }

    public static final String getLabel(int status) {
        return AppConfig.getStatusName(status);
    }

    /** The client type, or "" while the contact is offline. */
    public static final String describeClient(String clientType, boolean online) {
        if (!online || clientType == null) {
            return "";
        }
        return clientType;
    }

    // lists

    /** Adds the list if new; its contents count as pending until finishLoading. */
    public final void addList(String list) {
        if (!hasList(list)) {
            lists.addElement(list);
            dirty = true;
        }
        // pending grows even for a list that is already known, so every call needs a matching
        // finishLoading before isLoaded returns true.
        pending++;
        totalLists = lists.size();
    }

    public final boolean hasList(String list) {
        return lists.contains(list);
    }

    public final String[] listIds() {
        String[] ids = new String[lists.size()];
        lists.copyInto(ids);
        return ids;
    }

    public final String[] listsOf(String user) {
        int i = indexOf(user);
        if (i < 0) {
            return new String[0];
        }
        Vector memberOf = (Vector) memberships.elementAt(i);
        String[] ids = new String[memberOf.size()];
        memberOf.copyInto(ids);
        return ids;
    }

    public final void addToList(String user, String list) {
        int i = indexOf(user);
        if (i < 0) {
            // A new user gets an empty alias and an empty membership vector at the same position,
            // which keeps the three vectors aligned.
            users.addElement(user);
            aliases.addElement("");
            memberships.addElement(new Vector());
            i = users.size() - 1;
        }
        Vector memberOf = (Vector) memberships.elementAt(i);
        if (!memberOf.contains(list)) {
            memberOf.addElement(list);
        }
        // A list first seen through a member is added to lists but not counted as pending.
        if (!hasList(list)) {
            lists.addElement(list);
        }
        dirty = true;
    }

    public final boolean inList(String user, String list) {
        int i = indexOf(user);
        return i >= 0 && ((Vector) memberships.elementAt(i)).contains(list);
    }

    public final void removeFromList(String user, String list) {
        int i = indexOf(user);
        if (i >= 0) {
            ((Vector) memberships.elementAt(i)).removeElement(list);
            dirty = true;
        }
    }

    public final void removeUser(String user) {
        int i = indexOf(user);
        if (i >= 0) {
            // All three parallel vectors drop the same index, so every later user's position
            // shifts down by one.
            users.removeElementAt(i);
            aliases.removeElementAt(i);
            memberships.removeElementAt(i);
            statusCache.remove(user);
            dirty = true;
        }
    }

    public final int indexOf(String user) {
        return users.indexOf(user);
    }

    public final String getId(int position) {
        // Out-of-range positions, including -1, give "", which is how the ...At methods accept
        // unlisted users.
        if (position < 0 || position >= users.size()) {
            return "";
        }
        return (String) users.elementAt(position);
    }

    public final boolean contains(String user) {
        return indexOf(user) != -1;
    }

    /** Lists whose contents have not arrived yet. */
    public final int pendingCount() {
        return pending;
    }

    public final void finishLoading() {
        if (pending > 0) {
            pending--;
        }
    }

    public final boolean isLoaded() {
        return pending == 0;
    }

    /** True while there is no list yet. */
    public final boolean isOffline() {
        return lists.isEmpty();
    }

    // per user

    private String[] presence(String user) {
        return (String[]) statusCache.get(user);
    }

    private String[] presenceFor(String user) {
        String[] p = presence(user);
        if (p == null) {
            // Unknown users start offline with an empty status and client type. The array is
            // stored, so the setters change it in place.
            p = new String[] { "F", "", "" };
            statusCache.put(user, p);
        }
        return p;
    }

    public final boolean hasStatus(String user) {
        return statusCache.containsKey(user);
    }

    public final boolean isOnlineAt(int position) {
        return isOnline(getId(position));
    }

    public final boolean isOnline(String user) {
        String[] p = presence(user);
        return p != null && "T".equals(p[0]);
    }

    public final void setOnline(String user, boolean online) {
        presenceFor(user)[0] = online ? "T" : "F";
    }

    public final String statusAt(int position) {
        String[] p = presence(getId(position));
        return p == null ? "" : p[1];
    }

    public final void setStatus(String user, String status) {
        presenceFor(user)[1] = status == null ? "" : status;
    }

    public final String clientTypeAt(int position) {
        String[] p = presence(getId(position));
        return p == null ? "" : p[2];
    }

    public final void setClientType(String user, String clientType) {
        presenceFor(user)[2] = clientType == null ? "" : clientType;
    }

    /** The alias ("" when none). */
    public final String infoAt(int position) {
        if (position < 0 || position >= aliases.size()) {
            return "";
        }
        return (String) aliases.elementAt(position);
    }

    public final void setInfo(String user, String alias) {
        int i = indexOf(user);
        if (i >= 0) {
            // Unknown users are ignored and leave dirty unchanged; a null alias is stored as "".
            aliases.setElementAt(alias == null ? "" : alias, i);
            dirty = true;
        }
    }

    public final String getAlias(int position) {
        return infoAt(position);
    }

    /** The alias, or the id when there is none. */
    public final String getDisplayName(String user) {
        String alias = infoAt(indexOf(user));
        return StringUtil.isBlank(alias) ? user : alias;
    }

    /** True while the user has a conversation, until setNotify(user, false). */
    public final boolean shouldNotify(String user) {
        // An entry in quiet mutes a user even while a conversation is open, until setNotify(user,
        // true) removes it.
        return !quiet.containsKey(user) && ConversationStore.isOpen(user);
    }

    public final void setNotify(String user, boolean notify) {
        if (notify) {
            quiet.remove(user);
        } else {
            quiet.put(user, "F");
        }
    }

    public final String statusMessage(String user, boolean online, String status) {
        return getDisplayName(user) + ": " + formatPresence(online, status);
    }

    public final String formatPresence(boolean online, String status) {
        return AppConfig.getStatusName(statusType(online, status));
    }

    /**
     * Maps presence to a status type: offline gives 2, DISCREET gives 1, NOT_AVAILABLE gives 3,
     * and any other online status gives 0. getIcon uses the same number as the frame.
     */
    private static int statusType(boolean online, String status) {
        if (!online) {
            return 2;
        }
        if ("DISCREET".equals(status)) {
            return 1;
        }
        if ("NOT_AVAILABLE".equals(status)) {
            return 3;
        }
        return 0;
    }

    public final String getStatusMessage(String user) {
        return statusAt(indexOf(user));
    }

    /** The blocked flag. */
    public final void setBlocked(String user, boolean flag) {
        if (flag) {
            blocked.put(user, "T");
        } else {
            blocked.remove(user);
        }
        dirty = true;
    }

    public final boolean isBlocked(String user) {
        return blocked.containsKey(user);
    }

    /** Frame of the status strip: 0 available, 1 busy, 2 offline, 3 away, 4 blocked. */
    public final short getIcon(String user) {
        if (isBlocked(user)) {
            // Blocking overrides presence, so a blocked user shows frame 4 even while online.
            return 4;
        }
        return (short) statusType(isOnline(user), getStatusMessage(user));
    }

    public final short getStatusIcon(String user, int position) {
        // position is not used; the result depends on the user alone.
        return getIcon(user);
    }

    /** Asks the main list to redraw this user's rows. */
    public final void touch(String user) {
        FolderListScreen listScreen = screen;
        if (listScreen != null) {
            listScreen.queueUpdate(user);
        }
    }

    // placement, as FolderListScreen places each row

    /** Whether the row counts as online: blocked or NOT_AVAILABLE users count as offline,
     *  except NOT_AVAILABLE while online on network type 1 or 2. */
    private boolean showsOnline(int position) {
        String user = getId(position);
        boolean online = isOnlineAt(position);
        boolean notAvailable = statusAt(position).equals("NOT_AVAILABLE");
        if (isBlocked(user) || notAvailable) {
            // Worked cases: online and NOT_AVAILABLE on network type 1 stays online; online,
            // blocked and available becomes offline, because notAvailable is false; offline always
            // stays offline.
            online = online && notAvailable && (AppConfig.isNetworkType2() || AppConfig.isNetworkType1());
        }
        return online;
    }

    private boolean inBlockedGroup(int position) {
        // There is a separate blocked group only on network type 1; on other networks blocked
        // users are placed by showsOnline.
        return AppConfig.isNetworkType1() && isBlocked(getId(position));
    }

    public final void collectGroupMembers(String list, Vector positions) {
        for (int i = 0; i < users.size(); i++) {
            // Called once per list, so a user who is in several lists and counts as online is
            // collected under each of them.
            if (inList(getId(i), list) && showsOnline(i) && !inBlockedGroup(i)) {
                positions.addElement(new Integer(i));
            }
        }
    }

    public final void collectUngrouped(Vector positions) {
        for (int i = 0; i < users.size(); i++) {
            // Takes users with at least one list who don't count as online; users with no list are
            // never collected by any group.
            if (((Vector) memberships.elementAt(i)).size() > 0 && !showsOnline(i) && !inBlockedGroup(i)) {
                positions.addElement(new Integer(i));
            }
        }
    }

    public final void collectBlocked(Vector positions) {
        for (int i = 0; i < users.size(); i++) {
            // Collects only on network type 1, because inBlockedGroup is false on every other
            // network.
            if (((Vector) memberships.elementAt(i)).size() > 0 && inBlockedGroup(i)) {
                positions.addElement(new Integer(i));
            }
        }
    }

    /** Forgets all presence. */
    public final void prepare() {
        // Clears presence only. Lists, aliases and blocked flags stay, and getIcon then reports
        // every user offline unless blocked.
        statusCache.clear();
    }

    /** Marks every list loaded. */
    public final void refresh() {
        pending = 0;
        totalLists = lists.size();
    }

    public final void save() {
        // Same layout as load: 2 values plus 3 per user, so 4 users give 14 values.
        String[] values = new String[2 + 3 * users.size()];
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < lists.size(); i++) {
            StringUtil.appendItem(buffer, (String) lists.elementAt(i), false);
        }
        values[0] = buffer.toString();
        buffer.setLength(0);
        // Blocked ids are written in Hashtable enumeration order, so their saved order can differ
        // from one save to the next.
        for (Enumeration e = blocked.keys(); e.hasMoreElements();) {
            StringUtil.appendItem(buffer, (String) e.nextElement(), false);
        }
        values[1] = buffer.toString();
        for (int i = 0; i < users.size(); i++) {
            values[2 + 3 * i] = (String) users.elementAt(i);
            values[3 + 3 * i] = (String) aliases.elementAt(i);
            buffer.setLength(0);
            Vector memberOf = (Vector) memberships.elementAt(i);
            for (int j = 0; j < memberOf.size(); j++) {
                StringUtil.appendItem(buffer, (String) memberOf.elementAt(j), false);
            }
            values[4 + 3 * i] = buffer.toString();
        }
        getFile().writeEntries(key, values);
        dirty = false;
    }

    /** Saves when anything changed since the last save. */
    public final void commit() {
        if (dirty) {
            save();
        }
    }

    public final void close() {
        getFile().close();
    }
}
