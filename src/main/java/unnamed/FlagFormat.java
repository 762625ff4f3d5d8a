/*
 * Opens listening channels on background threads and formats the supported-method list for
 * requests. start opens a stream socket for flag 1 and an SMS message connection for flag 2, each
 * in its own thread. Each thread records its connection in a synchronized field so that stop can
 * close it. Every text line or text message received is passed to AppBase.current.logMessage.
 * format turns the same kind of bit mask into SupportedCIRMethod elements.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The communication-initiation (CIR) channels that wake the client: bit 1 a TCP connection to
 * the server, bit 2 SMS on port 3716. Each line or message that arrives makes the client poll.
 */
public final class FlagFormat {
    /**
     * Bit i of a mask selects METHODS[i], so bit value 1 is STCP and 2 is SSMS.
     */
    private static final String[] METHODS = { "STCP", "SSMS", "SUDP", "WAPSMS", "WAPUDP" };

    /**
     * Each field is non-null while its channel is open or was opened, and start skips that channel
     * until stop sets it back to null.
     */
    private Connection tcp;
    private Connection sms;

    /**
     * Wake-ups go to AppBase.current, which polls through its session.
     */
    public FlagFormat(AppContext context, Cache platform) {
    }

    /**
     * One SupportedCIRMethod element per set bit; "" for 0.
     */
    public static final String format(int bits, boolean unused) {
        // Example: bits 3 gives the STCP element followed by the SSMS element; bits above the
        // table's five entries are ignored.
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < METHODS.length; i++) {
            if ((bits & (1 << i)) != 0) {
                out.append("<SupportedCIRMethod>").append(METHODS[i]).append("</SupportedCIRMethod>");
            }
        }
        return out.toString();
    }

    /**
     * Opens the channels named by flags; failures are ignored.
     */
    public final synchronized void start(int flags, String sessionId, String host, int port) {
        // Opening happens on a new thread, so this returns at once and the field is only set once
        // Connector.open succeeds.
        if ((flags & 1) != 0 && tcp == null) {
            listen(true, "socket://" + host + ":" + port);
        }
        if ((flags & 2) != 0 && sms == null) {
            listen(false, "sms://:" + port);
        }
    }

    public final synchronized void stop(int flags, String sessionId, String host, int port) {
        if ((flags & 1) != 0) {
            tcp = close(tcp);
        }
        if ((flags & 2) != 0) {
            sms = close(sms);
        }
    }

    /**
     * Swallows close errors and returns null so callers can clear their field in one assignment.
     */
    private static Connection close(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        return null;
    }

    private void listen(final boolean stream, final String url) {
        new Thread() {
            public void run() {
                Connection connection = null;
                try {
                    connection = Connector.open(url);
                    // Stored under the same lock as start and stop, so stop sees the connection
                    // once open has returned.
                    synchronized (FlagFormat.this) {
                        if (stream) {
                            tcp = connection;
                        } else {
                            sms = connection;
                        }
                    }
                    if (stream) {
                        InputStream in = ((StreamConnection) connection).openInputStream();
                        StringBuffer line = new StringBuffer();
                        int c;
                        // Bytes are taken one-to-one as chars and split at '\n' with '\r' dropped;
                        // text after the last newline is not delivered when the stream ends.
                        while ((c = in.read()) != -1) {
                            if (c == '\n') {
                                AppBase.current.logMessage(line.toString(), null);
                                line.setLength(0);
                            } else if (c != '\r') {
                                line.append((char) c);
                            }
                        }
                    } else {
                        while (true) {
                            Message message = ((MessageConnection) connection).receive();
                            // receive blocks until a message arrives; a message that is not text
                            // is passed on as an empty string.
                            String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : "";
                            AppBase.current.logMessage(text, null);
                        }
                    }
                } catch (Exception e) {
                }
                // Any failure, including one caused by stop closing the connection, ends the
                // thread here. The field is not cleared, so only stop lets start open the channel
                // again.
                close(connection);
            }
        }.start();
    }
}
