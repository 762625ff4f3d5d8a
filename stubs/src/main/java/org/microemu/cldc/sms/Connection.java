// Stand-in for the handset's SMS service (the content client's "send to a friend"). The emulator's
// own sms connection is inert (open returns null); this class of the same name is put ahead of the
// emulator's jars on the classpath, so Connector.open("sms://<number>") finds it. A sent text
// message is printed as "SMS to <number>: <text>". Desktop Java.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private static final String SCHEME = "sms://";

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        number(name);
        address = name;
        return this;
    }

    /** The number of an "sms://<number>" address; there must be one. */
    private static String number(String address) {
        if (address == null || !address.startsWith(SCHEME) || address.length() == SCHEME.length()) {
            throw new IllegalArgumentException("no recipient in " + address);
        }
        return address.substring(SCHEME.length());
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        // Only text messages are made here. WMA also defines binary messages, which a handset's
        // connection creates instead of rejecting.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are sent");
        }
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    public int numberOfSegments(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        // This counts 160 characters per segment for any text. On a real handset a long GSM text
        // is split into 153-character parts, and UCS-2 text into 70 characters alone or 67 per
        // part.
        return text == null ? 1 : Math.max(1, (text.length() + 159) / 160);
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void send(Message message) throws IOException {
        String to = number(message.getAddress());
        ((Text) message).timestamp = new Date();
        System.out.println("SMS to " + to + ": " + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String address;
        private String payload;
        Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
