/*
 * Stores string arrays by key in one RMS record store, with one record per key made of the key in
 * UTF, a value count and the values, each passed through StringUtil.encrypt and decrypt when a
 * cipher key is set. Every public call runs open first; open builds the key-to-record-id index by
 * reading each record's leading key. close drops both the store and the index, so the next call
 * rebuilds them. All methods are synchronized on the instance, and store failures never throw:
 * reads give empty or zero results and writes give false. writeEntries checks the per-record and
 * total byte limits before touching the store, and append is built from readEntries and
 * writeEntries.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keyed string arrays in one RMS record store: one record per key, holding the key, the number
 * of values and the values. With a cipher key every value is stored encrypted. The store opens on
 * first use and again after close. Sizes are the bytes of the records; -1 means no limit.
 */
public class RecordFile {
    private String name;
    private String cipherKey;
    protected int maxTotalBytes;
    private int maxRecordBytes;
    private RecordStore store;
    /** key to Integer record id, built when the store opens. */
    private Hashtable index;

    public RecordFile(String name, int maxTotalBytes, int maxRecordBytes, boolean writeMode) {
        this(name, maxTotalBytes, maxRecordBytes, writeMode, null);
    }

    /**
     * writeMode is not needed: opening creates the store when it is missing.
     */
    public RecordFile(String name, int maxTotalBytes, int maxRecordBytes, boolean writeMode, String cipherKey) {
        this.name = name;
        this.maxTotalBytes = maxTotalBytes;
        this.maxRecordBytes = maxRecordBytes;
        this.cipherKey = cipherKey;
    }

    /**
     * Returns at once when the store is open, because the index is then already built.
     */
    private void open() throws Exception {
        if (store != null) {
            return;
        }
        store = RecordStore.openRecordStore(name, true);
        index = new Hashtable();
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            byte[] data = store.getRecord(id);
            if (data != null) {
                // Only the leading key is read, matching the writeUTF(key) that starts every
                // record written by writeEntries. If two records held the same key, the one
                // enumerated later would win in the index.
                index.put(new DataInputStream(new ByteArrayInputStream(data)).readUTF(), new Integer(id));
            }
        }
        records.destroy();
    }

    /**
     * Never null: an absent key gives an empty array.
     */
    public final synchronized String[] readEntries(String key) {
        try {
            open();
            Integer id = (Integer) index.get(key);
            if (id != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id.intValue())));
                in.readUTF();
                // The count written by writeEntries sizes the array, and each value is decrypted
                // on its own when a cipher key is set.
                String[] values = new String[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readUTF();
                    if (cipherKey != null) {
                        values[i] = StringUtil.decrypt(cipherKey, values[i]);
                    }
                }
                return values;
            }
        } catch (Exception e) {
        }
        // Reached when the key is absent or when any step of opening or reading fails.
        return new String[0];
    }

    /**
     * Replaces the values of key. False when the record or the store would grow past its limit,
     * or when the store fails.
     */
    public final synchronized boolean writeEntries(String key, String[] values) {
        try {
            open();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            // A null array is written as zero values and null elements as empty strings, so
            // reading back never yields null.
            out.writeInt(values == null ? 0 : values.length);
            for (int i = 0; values != null && i < values.length; i++) {
                String value = values[i] == null ? "" : values[i];
                out.writeUTF(cipherKey != null ? StringUtil.encrypt(cipherKey, value) : value);
            }
            byte[] data = bytes.toByteArray();
            // The check swaps the old record's size for the new one: with a total of 900, an old
            // record of 200 and new data of 250 against a limit of 1000, the result is 950, so the
            // write goes ahead.
            int oldSize = getSize(key);
            // A negative limit, such as the -1 used for no limit, turns that check off.
            if (maxRecordBytes >= 0 && data.length > maxRecordBytes
                    || maxTotalBytes >= 0 && totalSize() - oldSize + data.length > maxTotalBytes) {
                return false;
            }
            Integer id = (Integer) index.get(key);
            if (id != null) {
                // Overwriting in place keeps the record id, so the index entry stays valid.
                store.setRecord(id.intValue(), data, 0, data.length);
            } else {
                // addRecord returns the new record id, which is indexed so later reads and writes
                // of this key find it.
                index.put(key, new Integer(store.addRecord(data, 0, data.length)));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds the values after the ones already stored under key; false as writeEntries.
     */
    public final synchronized boolean append(String key, String[] values) {
        // An absent key starts from no values. The nested synchronized calls re-enter the same
        // monitor, so no other call on this instance runs between the read and the write.
        String[] old = readEntries(key);
        int count = values == null ? 0 : values.length;
        String[] all = new String[old.length + count];
        System.arraycopy(old, 0, all, 0, old.length);
        if (count > 0) {
            System.arraycopy(values, 0, all, old.length, count);
        }
        return writeEntries(key, all);
    }

    public final synchronized boolean appendEntry(String key, String value) {
        return append(key, new String[] { value });
    }

    /**
     * The record's size in bytes, 0 when absent.
     */
    public final synchronized int getSize(String key) {
        try {
            open();
            Integer id = (Integer) index.get(key);
            if (id != null) {
                return store.getRecordSize(id.intValue());
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * The bytes of all records together.
     */
    protected final synchronized int totalSize() {
        int total = 0;
        try {
            open();
            for (Enumeration keys = index.keys(); keys.hasMoreElements();) {
                // Only indexed records are summed; if a failure happens part-way, the sum so far
                // is returned.
                total += store.getRecordSize(((Integer) index.get(keys.nextElement())).intValue());
            }
        } catch (Exception e) {
        }
        return total;
    }

    public final synchronized String[] getKeys() {
        Vector keys = new Vector();
        try {
            open();
            for (Enumeration e = index.keys(); e.hasMoreElements();) {
                keys.addElement(e.nextElement());
            }
        } catch (Exception e) {
        }
        String[] result = new String[keys.size()];
        keys.copyInto(result);
        return result;
    }

    public final synchronized boolean exists(String key) {
        try {
            open();
            return index.containsKey(key);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes one key; nothing happens when it is absent.
     */
    public final synchronized void remove(String key) {
        try {
            open();
            Integer id = (Integer) index.remove(key);
            if (id != null) {
                store.deleteRecord(id.intValue());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes every record; the store stays usable.
     */
    public final synchronized void clear() {
        try {
            open();
            // Deletes by the ids in the index and then empties it; the store itself stays open.
            for (Enumeration ids = index.elements(); ids.hasMoreElements();) {
                store.deleteRecord(((Integer) ids.nextElement()).intValue());
            }
            index.clear();
        } catch (Exception e) {
        }
    }

    public final synchronized void close() {
        try {
            if (store != null) {
                // A failure to close is ignored. store and index are reset anyway, so the next
                // call reopens the store and re-indexes it.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        store = null;
        index = null;
    }
}
