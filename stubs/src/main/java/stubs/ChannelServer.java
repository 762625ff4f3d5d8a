// Stands in for the channel-list server of the channel launcher (001): serves version.txt and the
// binary config file that ChannelCanvas parses, built on each request from the plain data in its
// folder (channels.txt and the icon PNGs). Desktop Java, bound to 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ChannelServer extends LoopbackServer {

    private final File dir;

    public ChannelServer(File dir, int port) throws IOException {
        super(port);
        this.dir = dir;
        server.createContext("/", this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 404;
        byte[] body = new byte[0];
        try {
            if (path.equals("/version.txt")) {
                body = value(read(), "version").getBytes(StandardCharsets.ISO_8859_1);
                status = 200;
            } else if (path.equals("/channels.dat")) {
                body = config(read());
                status = 200;
            }
        } catch (IOException | RuntimeException e) {
            status = 500;
            body = new byte[0];
        }
        System.out.println(ex.getRequestMethod() + " " + path + " " + status);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The "key: value" lines of channels.txt, comments and blank lines skipped, "\n" unescaped. */
    private List<String[]> read() throws IOException {
        List<String[]> pairs = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, "channels.txt").toPath(), StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (line.trim().isEmpty() || line.startsWith("#") || colon < 0) {
                continue;
            }
            String value = line.substring(colon + 1).trim().replace("\\n", "\n");
            pairs.add(new String[] {line.substring(0, colon).trim(), value});
        }
        return pairs;
    }

    private static String value(List<String[]> pairs, String key) throws IOException {
        for (String[] pair : pairs) {
            if (pair[0].equals(key)) {
                return pair[1];
            }
        }
        throw new IOException("no " + key + " in channels.txt");
    }

    private byte[] config(List<String[]> pairs) throws IOException {
        String[] labels = value(pairs, "labels").split("\\|", -1);
        if (labels.length != 9) {
            throw new IOException("labels needs 9 entries");
        }
        List<String[]> items = new ArrayList<>();
        for (String[] pair : pairs) {
            if (pair[0].equals("item")) {
                items.add(pair[1].split("\\|", -1));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(0);
        for (String label : labels) {
            out.writeUTF(label);
        }
        out.writeUTF(value(pairs, "about"));
        out.writeUTF(String.valueOf(items.size()));
        for (String[] item : items) {
            out.writeUTF(item[0]);
            out.writeUTF(item[1]);
            out.writeUTF(item[2]);
            out.writeUTF("");
        }
        for (String[] item : items) {
            byte[] png = Files.readAllBytes(new File(dir, item[3]).toPath());
            out.writeInt(png.length);
            out.write(png);
        }
        out.close();
        return bytes.toByteArray();
    }
}
