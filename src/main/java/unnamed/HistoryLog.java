/*
 * Wraps a RecordFile store for saved conversations. It adds a free-space count and a lookup of the
 * entries filed under a name, with the key prefixed by a setting value.
 */
package unnamed;

/**
 * The saved conversations (store "HST"), keyed "<network index>_<name>".
 */
public final class HistoryLog extends RecordFile {

    public HistoryLog(String name, int maxTotalBytes, int maxRecordBytes, boolean writeMode) {
        super(name, maxTotalBytes, maxRecordBytes, writeMode);
    }

    /**
     * The bytes still free; Integer.MAX_VALUE without a limit.
     */
    public final int count() {
        if (maxTotalBytes < 0) {
            return Integer.MAX_VALUE;
        }
        // A negative maxTotalBytes means there is no limit. Otherwise, for example, a limit of
        // 4000 with 3500 bytes used leaves 500.
        return maxTotalBytes - totalSize();
    }

    /**
     * The lines saved under name for the current network.
     */
    public final String[] getNames(String name) {
        return readEntries(AppConfig.getSetting((short) 106) + "_" + name);
    }
}
