/*
 * Holds the text table for the current network and builds display strings from it.
 * loadNetworkStrings reads one resource file into a fresh Hashtable and only swaps it in once the
 * whole file has been read, so a missing or failing file leaves the previous table in use. get and
 * format look up an id and drop or keep the bracketed parts before substituting %n arguments. The
 * table is shared static state: a load replaces it for every later lookup.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The text table of the current network, read from /<prefix>/<network>/strings.txt: UTF-8 lines
 * "id=text", '#' starts a comment line.
 */
public final class Strings {
    private static Hashtable table = new Hashtable();
    private static String loadedPath = null;

    private Strings() {
    }

    /**
     * An unknown id gives "", never null. A part in [ ] holds the arguments and is left out here.
     */
    public static final String get(int id) {
        return format(id, null);
    }

    /**
     * Replaces %1, %2, ... with the arguments in order; a null array or a null argument leaves
     * the text or puts "" in its place. With arguments a part in [ ] is kept without its
     * brackets, with a null array it is left out.
     */
    public static final String format(int id, String[] args) {
        // A missing id leaves raw null, so the loop never runs and the result is "".
        String raw = (String) table.get(new Integer(id));
        StringBuffer kept = new StringBuffer();
        boolean optional = false;
        for (int i = 0; raw != null && i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Brackets are never copied. '[' turns optional on and ']' turns it off, so "Score[
            // %1]" gives "Score" with a null array and "Score 5" with {"5"}.
            if (c == '[' || c == ']') {
                optional = c == '[';
            } else if (!optional || args != null) {
                kept.append(c);
            }
        }
        String text = kept.toString();
        if (args == null) {
            return text;
        }
        // Runs from the highest index down so that %10 is replaced before %1; going upward, %1
        // would consume the start of %10.
        for (int i = args.length; i > 0; i--) {
            text = StringUtil.replaceAll(text, "%" + i, args[i - 1] == null ? "" : args[i - 1]);
        }
        return text;
    }

    /**
     * number is the 1-based network number of the caller; the file is chosen by name. A table
     * that is already loaded is kept.
     */
    public static final synchronized void loadNetworkStrings(String network, String prefix, int number) {
        String path = "/" + prefix + "/" + network + "/strings.txt";
        // Reloading the same path is skipped, so repeated calls cost nothing.
        if (path.equals(loadedPath)) {
            return;
        }
        Hashtable loaded = new Hashtable();
        InputStream in = Strings.class.getResourceAsStream(path);
        if (in == null) {
            return;
        }
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // -1 also flushes the buffer, so a last line with no newline is still added;
                // dropping '\r' lets CRLF files parse the same as LF files.
                if (c == '\n' || c == -1) {
                    addLine(loaded, line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
            return;
        }
        table = loaded;
        loadedPath = path;
    }

    private static void addLine(Hashtable loaded, String line) {
        int eq = line.indexOf('=');
        // eq <= 0 skips lines with no '=' and lines with an empty id. A later line with the same
        // id overwrites the earlier one, and text after the first '=' may contain further '='.
        if (line.startsWith("#") || eq <= 0) {
            return;
        }
        int id = StringUtil.parseInt(line.substring(0, eq), -1);
        if (id >= 0) {
            loaded.put(new Integer(id), line.substring(eq + 1));
        }
    }
}
