/*
 * Keeps the conversation folders in a static Hashtable mirrored to a RecordFile. Each record holds
 * the time, a "T" or "F" unread flag, and then the lines. Changes to a folder's flag or lines go
 * through store, which rewrites that folder's whole record, while load() replaces memory with the
 * stored contents. The static methods lock on the class; addEntry updates folders under that lock
 * but hands the line to the display's event thread through callSerially. Keys starting with "?"
 * are request folders, which are left out of the unread and conversation counts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * The active conversations: one folder per contact id with its time, unread flag and lines. A
 * folder "?id" is a presence-authorization request from id. Folders are kept in memory and in the
 * store "IMCONV", one record per folder.
 */
public final class ConversationStore {
    /** The instance whose folder times the main list sorts by. */
    public static ConversationStore keyStore = new ConversationStore();

    /**
     * The key is the contact id, or "?" plus the id for a request. The table is static, so every
     * caller shares it whatever instance it goes through.
     */
    private static Hashtable folders = new Hashtable();
    /**
     * Created on first use by getFile and kept afterwards, including after close.
     */
    private static RecordFile file;

    private ConversationStore() {
    }

    /** One conversation. */
    private static final class Folder {
        /**
         * A new folder's time is its creation time until a line is appended or a stored time is
         * read in.
         */
        long time = System.currentTimeMillis();
        boolean unread;
        Vector lines = new Vector();
    }

    private static RecordFile getFile() {
        if (file == null) {
            file = new RecordFile("IMCONV", -1, -1, true);
        }
        return file;
    }

    /** Reads the stored folders. */
    public static final synchronized void load() {
        // Memory is cleared first, so folders that exist only in memory are lost and the stored
        // copy wins.
        folders.clear();
        String[] keys = getFile().getKeys();
        for (int i = 0; i < keys.length; i++) {
            String[] values = getFile().readEntries(keys[i]);
            // Records with fewer than two values are skipped because they lack the time and the
            // flag.
            if (values.length >= 2) {
                Folder folder = new Folder();
                try {
                    // An unparsable time keeps the creation time the Folder was given.
                    folder.time = Long.parseLong(values[0]);
                } catch (NumberFormatException e) {
                }
                // Only "T" counts as unread; any other value reads as read.
                folder.unread = "T".equals(values[1]);
                for (int j = 2; j < values.length; j++) {
                    folder.lines.addElement(values[j]);
                }
                folders.put(keys[i], folder);
            }
        }
    }

    public static final synchronized void close() {
        getFile().close();
    }

    /** Drops every folder, in memory and in the store. */
    public static final synchronized void clear() {
        folders.clear();
        // The store is emptied and then closed after memory is cleared.
        getFile().clear();
        getFile().close();
    }

    /** The store works the same with or without an active session, so nothing is kept. */
    public static final void setActive(boolean isActive) {
    }

    /** Conversations with lines not yet read. */
    public static final synchronized int getUnreadCount() {
        int n = 0;
        for (Enumeration e = folders.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Request folders are left out even though open marks them unread.
            if (!isInvitation(key) && ((Folder) folders.get(key)).unread) {
                n++;
            }
        }
        return n;
    }

    /** Presence-authorization requests. */
    public static final synchronized int getPendingCount() {
        int n = 0;
        for (Enumeration e = folders.keys(); e.hasMoreElements();) {
            if (isInvitation((String) e.nextElement())) {
                n++;
            }
        }
        return n;
    }

    /** Adds the request row "?user". */
    public static final synchronized void open(String user, int state) {
        // The "?" prefix is what makes isInvitation and extractId treat this key as a request.
        String key = "?" + user;
        // An existing request is left as it is, so repeating the call neither duplicates it nor
        // changes its flag. state is not used.
        if (!folders.containsKey(key)) {
            Folder folder = new Folder();
            folder.unread = true;
            folders.put(key, folder);
            store(key, folder);
        }
    }

    public static final synchronized String[] getFolders() {
        // Includes request keys, in Hashtable enumeration order, which is not sorted.
        String[] keys = new String[folders.size()];
        int i = 0;
        for (Enumeration e = folders.keys(); e.hasMoreElements();) {
            keys[i++] = (String) e.nextElement();
        }
        return keys;
    }

    public static final String extractId(String key) {
        // Keys without the prefix, and null, come back unchanged.
        if (key != null && key.startsWith("?")) {
            return key.substring(1);
        }
        return key;
    }

    public static final boolean isInvitation(String key) {
        return key != null && key.startsWith("?");
    }

    /** Frame of the status strip: 5 unread, 6 read, 7 request. */
    public static final synchronized short getIcon(String key) {
        if (isInvitation(key)) {
            return 7;
        }
        Folder folder = (Folder) folders.get(key);
        // An unknown key also gets 6, the read frame.
        return folder != null && folder.unread ? (short) 5 : (short) 6;
    }

    /** The time of the folder's last line, 0 when absent. */
    public final synchronized long getTimestamp(String key) {
        Folder folder = (Folder) folders.get(key);
        return folder == null ? 0L : folder.time;
    }

    /** Conversations, without the requests. */
    public static final synchronized int count() {
        // Total minus requests. The nested getPendingCount takes the same class lock again, which
        // Java allows because monitors are reentrant.
        return folders.size() - getPendingCount();
    }

    /** Whether conv has a folder or is the open conversation. */
    public static final synchronized boolean isOpen(String conv) {
        // Also true with no folder when ConversationScreen reports conv as the open conversation;
        // addEntry relies on this to accept a presence line.
        return folders.containsKey(conv) || ConversationScreen.isActiveConversation(conv);
    }

    /** With null: whether any request is waiting; else whether that folder has lines. */
    public static final synchronized boolean hasItems(String key) {
        if (key == null) {
            return getPendingCount() > 0;
        }
        Folder folder = (Folder) folders.get(key);
        return folder != null && !folder.lines.isEmpty();
    }

    /** The handset shows no new-items indicator, so nothing is kept. */
    public static final void updateState(boolean hasNewItems) {
    }

    /**
     * Stores a formatted line, creating the folder when needed. The oldest lines are dropped
     * while the folder holds more than MaxChatSize (setting 20) characters.
     */
    public static final synchronized void append(String conv, String line) {
        // A folder created here does not get the unread flag; only addEntry and open set it.
        Folder folder = (Folder) folders.get(conv);
        if (folder == null) {
            folder = new Folder();
            folders.put(conv, folder);
        }
        folder.lines.addElement(line);
        folder.time = System.currentTimeMillis();
        // A value of 0 or less from setting 20 turns trimming off.
        int max = AppConfig.getIntSetting((short) 20);
        int size = 0;
        for (int i = 0; i < folder.lines.size(); i++) {
            size += ((String) folder.lines.elementAt(i)).length();
        }
        // Trims by character count and always keeps the newest line: with max 10 and lines of 6, 5
        // and 4 characters, size 15 drops the 6 and leaves 9.
        while (max > 0 && size > max && folder.lines.size() > 1) {
            size -= ((String) folder.lines.elementAt(0)).length();
            folder.lines.removeElementAt(0);
        }
        // The folder's whole record is rewritten on every append.
        store(conv, folder);
    }

    public static final synchronized String[] getEntries(String conv) {
        Folder folder = (Folder) folders.get(conv);
        if (folder == null) {
            // An unknown folder gives an empty array, never null.
            return new String[0];
        }
        String[] lines = new String[folder.lines.size()];
        // The caller gets a new array, so changing it does not touch the folder's vector.
        folder.lines.copyInto(lines);
        return lines;
    }

    /** The bytes of the folder's lines. */
    public static final synchronized int getCount(String conv) {
        String[] lines = getEntries(conv);
        int n = 0;
        for (int i = 0; i < lines.length; i++) {
            // Counts the bytes from StringUtil.toBytes, which need not match the character count
            // that append trims by.
            n += StringUtil.toBytes(lines[i]).length;
        }
        return n;
    }

    /** Marks the folder read; with create an empty folder is made when there is none. */
    public static final synchronized void load(String conv, boolean create) {
        Folder folder = (Folder) folders.get(conv);
        // Without create, an unknown conv stays absent and nothing is stored.
        if (folder == null && create) {
            folder = new Folder();
            folders.put(conv, folder);
        }
        if (folder != null) {
            folder.unread = false;
            store(conv, folder);
        }
    }

    public static final synchronized void remove(String key) {
        folders.remove(key);
        // Removed from memory and from the store; a request is removed by passing its "?" key.
        getFile().remove(key);
    }

    /**
     * Saves the lines of conv in the history log under "<network index>_<name>" and confirms with
     * an alert; a full log gives the no-room alert.
     */
    public static final void save(String conv, String name, ScreenCallback cb, HistoryLog log) {
        // The setting 106 value and name are joined with an underscore to form the log key. A
        // false result from writeEntries picks the error alert, and cb is passed to the alert
        // either way.
        if (log.writeEntries(AppConfig.getSetting((short) 106) + "_" + name, getEntries(conv))) {
            DialogScreen.showAlert(Strings.get(3), AlertType.CONFIRMATION, cb);
        } else {
            DialogScreen.showAlert(Strings.get(1087), AlertType.ERROR, cb);
        }
    }

    /**
     * Adds a line from the protocol: kind 0 presence notice (only to an existing folder or the
     * open conversation), 2 incoming message, 3 error. The line is drawn and stored on the event
     * thread; the folder is unread unless it is the open conversation. False when the line cannot
     * be stored.
     */
    public static final boolean addEntry(final String conv, final String text, String from, final short kind) {
        // A conv that StringUtil.isEmpty judges empty is refused before any folder is made.
        if (StringUtil.isEmpty(conv)) {
            return false;
        }
        synchronized (ConversationStore.class) {
            Folder folder = (Folder) folders.get(conv);
            if (folder == null) {
                // Only presence notices are dropped for unknown contacts; messages and errors
                // create the folder.
                if (kind == 0 && !isOpen(conv)) {
                    return false;
                }
                folder = new Folder();
                folders.put(conv, folder);
            }
            // A line for the conversation on screen leaves the unread flag unchanged.
            if (!ConversationScreen.isActiveConversation(conv)) {
                folder.unread = true;
            }
        }
        // The name lookup and the posting run after the class lock has been released.
        String sender = from;
        if (StringUtil.isEmpty(sender)) {
            Session session = AppContext.instance == null ? null : AppContext.instance.connectionManager;
            // With no sender given, the buddy list's display name is used, or conv itself when
            // there is no session or no list.
            sender = session != null && session.buddyList != null ? session.buddyList.getDisplayName(conv) : conv;
        }
        final String name = sender;
        // The folder created or flagged above is not written by store here. The line goes to
        // ConversationScreen.appendMessage, which runs later on the event thread, so true means
        // the line was queued, not that it was already shown.
        AppBase.current.display.callSerially(new Runnable() {
            public void run() {
                ConversationScreen.appendMessage(conv, name, text, kind);
            }
        });
        return true;
    }

    private static void store(String key, Folder folder) {
        // Builds the values in the order load() reads them back, and writeEntries is always given
        // the folder's full array.
        String[] values = new String[2 + folder.lines.size()];
        values[0] = Long.toString(folder.time);
        values[1] = folder.unread ? "T" : "F";
        for (int i = 0; i < folder.lines.size(); i++) {
            values[2 + i] = (String) folder.lines.elementAt(i);
        }
        getFile().writeEntries(key, values);
    }
}
