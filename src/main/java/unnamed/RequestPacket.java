/*
 * Holds a request's type and argument arrays as given, and stamps each new packet with the next id
 * from a counter shared by all packets; the int array argument is not stored.
 */
package unnamed;

/**
 * One protocol request before encoding: its type (see MessageEncoder) and its arguments. The id is
 * a decimal string, unique and increasing from 1 in each run; it becomes the TransactionID.
 */
public final class RequestPacket {
    private static int lastId = 0;

    public short type;
    public String id;
    public String[] strings;
    public boolean[] flags;
    public Object[] objects;

    public RequestPacket(short type, String[] strings, int[] unused, boolean[] flags, Object[] objects) {
        this.type = type;
        this.strings = strings;
        this.flags = flags;
        this.objects = objects;
        this.id = Integer.toString(nextId());
    }

    /**
     * Synchronized so packets built on several threads at once never get the same id.
     */
    private static synchronized int nextId() {
        return ++lastId;
    }
}
