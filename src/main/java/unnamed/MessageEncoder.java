/*
 * Encodes a request as XML bytes. Only the first packet is read: its type picks one
 * WvRequestBuilder method, which is built with the packet id and fed by position from the packet's
 * strings, flags and objects arrays.
 */
package unnamed;

/**
 * Turns the first packet of a transaction into the bytes to post. Only format 1 (XML) is built.
 */
public final class MessageEncoder {

    private MessageEncoder() {
    }

    /**
     * Any other format, or a packet type with no builder, throws IllegalArgumentException; the
     * transport reports that as 2004.
     */
    public static final byte[] encode(RequestPacket[] packets, short format) {
        if (format != 1) {
            throw new IllegalArgumentException("Unsupported encoding " + format);
        }
        // Packets after the first are ignored. An empty array throws
        // ArrayIndexOutOfBoundsException here instead of IllegalArgumentException.
        RequestPacket p = packets[0];
        WvRequestBuilder b = new WvRequestBuilder(p.id);
        String[] s = p.strings;
        boolean[] f = p.flags;
        Object[] o = p.objects;
        // Each case reads fixed positions, so a packet must carry at least as many strings and
        // flags as its builder takes. Types 1 and 16 to 18 also need a String[] in objects[0], and
        // types 9 to 12 reach the default case.
        switch (p.type) {
            case 0:
                return b.buildStatusResponse(s[0]);
            case 1:
                return b.buildLoginRequest(s[0], s[1], (String[]) o[0], s[2], s[3], s[4], s[5]);
            case 2:
                return b.buildLogoutRequest(f[0]);
            case 3:
                return b.buildPresenceAuthRequest(s[0], f[0]);
            case 4:
                return b.buildGetListRequest();
            case 5:
                return b.buildKeepAliveRequest(s[0]);
            case 6:
                return b.buildPollingRequest(s[0]);
            case 7:
                return b.buildServiceRequest();
            case 8:
                return b.buildCapabilityRequest();
            case 13:
                return b.buildContactListManage(s[0], s[1], s[2], s[3]);
            case 14:
                return b.buildCreateList(s[0]);
            case 15:
                return b.buildPresenceUpdate(s[0], s[1], s[2], s[3], s[4], f[0], s[5], f[1], f[2], f[3]);
            case 16:
                return b.buildSubscribePresence(s[0], (String[]) o[0]);
            case 17:
                return b.buildUnsubscribePresence(s[0], (String[]) o[0]);
            case 18:
                return b.buildGetPresence(s[0], (String[]) o[0]);
            case 19:
                return b.buildSendMessage(s[0], s[1], s[2], s[3], s[4]);
            case 20:
                return b.buildGetBlockedList();
            case 21:
                return b.buildBlockByUser(f[0], f[1], s[0]);
            case 22:
                return b.buildMessageDelivered(s[0], s[1]);
            default:
                throw new IllegalArgumentException("Unsupported request type " + p.type);
        }
    }
}
