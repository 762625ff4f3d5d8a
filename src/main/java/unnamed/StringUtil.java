/*
 * Static helpers with no instance: number and list parsing, reversible character mixing for stored
 * text, URL splitting and case-insensitive sorting; font shortcuts; a PNG cache that cuts square
 * frames out of strip images; and emoticon text, where formatChars writes two-char marker pairs
 * that nextToken reads back and layoutChars leaves out. The image and emoticon state is static and
 * shared, and loadImage returns null for a set until registerImages has filled it.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static string, list and parse helpers shared by the whole client.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static final boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True for null and for text made of spaces, tabs and line breaks only.
     */
    public static final boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Surrounding spaces are ignored. Null or text that is not a decimal number gives def.
     */
    public static final int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            // Example: " 42 " gives 42, while "4.2" and "" give def.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Splits ';'-terminated items: "a;b;" and "a;b" both give two items, "a;;" gives "a" and "",
     * and "" gives none. Empty items are "" and never null.
     */
    public static final String[] splitList(String s) {
        if (isEmpty(s)) {
            return new String[0];
        }
        Vector items = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(';', start)) != -1) {
            items.addElement(s.substring(start, end));
            start = end + 1;
        }
        // Text after the last ';' is an item too, so a missing final terminator loses nothing.
        if (start < s.length()) {
            items.addElement(s.substring(start));
        }
        String[] result = new String[items.size()];
        items.copyInto(result);
        return result;
    }

    /**
     * Appends the item and its ';' terminator, the shape splitList reads back. The flag is not
     * used.
     */
    public static final void appendItem(StringBuffer buffer, String item, boolean unused) {
        // A null item writes only ';', which splitList reads back as "".
        if (item != null) {
            buffer.append(item);
        }
        buffer.append(';');
    }

    public static final String getAppProperty(String key, String def) {
        String value = null;
        // Before the MIDlet is set, every key gets def.
        if (AppBase.midlet != null) {
            value = AppBase.midlet.getAppProperty(key);
        }
        return value == null ? def : value;
    }

    /**
     * Each character is mixed with the key and written as four hex digits, so the stored text is
     * printable. decrypt is the inverse; "" stays "".
     */
    public static final String encrypt(String key, String plain) {
        if (isEmpty(plain)) {
            return "";
        }
        StringBuffer out = new StringBuffer(plain.length() * 4);
        for (int i = 0; i < plain.length(); i++) {
            // The key char at i mod the key length, plus i, is XORed in, so equal chars at
            // different positions differ in the output; the 16-bit mask keeps each value within
            // four hex digits even when that sum passes 0xFFFF.
            int c = (plain.charAt(i) ^ keyChar(key, i)) & 0xffff;
            String hex = Integer.toHexString(c);
            // Example: a value of 0x3f is written "003f", so the output is always four times as
            // long as the input.
            for (int j = hex.length(); j < 4; j++) {
                out.append('0');
            }
            out.append(hex);
        }
        return out.toString();
    }

    public static final String decrypt(String key, String stored) {
        if (isEmpty(stored)) {
            return "";
        }
        StringBuffer out = new StringBuffer(stored.length() / 4);
        try {
            // Four digits per char; 1 to 3 trailing digits are ignored, and any group that is not
            // hex makes the whole result "".
            for (int i = 0; i + 4 <= stored.length(); i += 4) {
                int c = Integer.parseInt(stored.substring(i, i + 4), 16);
                // i / 4 is the char position, matching the i that encrypt used.
                out.append((char) ((c ^ keyChar(key, i / 4)) & 0xffff));
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return out.toString();
    }

    private static int keyChar(String key, int i) {
        if (isEmpty(key)) {
            return 0x5a;
        }
        return key.charAt(i % key.length()) + i;
    }

    /**
     * UTF-8 bytes; the request envelopes declare that encoding.
     */
    public static final byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is not supported.
            return s.getBytes();
        }
    }

    public static final String limit(String s, int max) {
        // max counts chars; null and short strings come back unchanged.
        if (s == null || s.length() <= max) {
            return s;
        }
        return s.substring(0, max);
    }

    public static final String replaceAll(String s, String from, String to) {
        // An empty from would match at every index without advancing, so s is returned unchanged.
        if (s == null || isEmpty(from)) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        int pos;
        // Matches are found left to right without overlap: replacing "aa" by "b" in "aaa" gives
        // "ba".
        while ((pos = s.indexOf(from, start)) != -1) {
            out.append(s.substring(start, pos)).append(to);
            start = pos + from.length();
        }
        out.append(s.substring(start));
        return out.toString();
    }

    /**
     * Splits at each delimiter. With keep, every token but the last keeps its trailing delimiter:
     * "a b" gives "a " and "b". Empty tokens are dropped.
     */
    public static final String[] tokenize(String s, char delimiter, boolean keep) {
        Vector tokens = new Vector();
        if (s != null) {
            int start = 0;
            int pos;
            while ((pos = s.indexOf(delimiter, start)) != -1) {
                // With keep a token includes its delimiter and is never empty, so "a  b" gives "a
                // ", " " and "b"; without keep it gives "a" and "b".
                String token = s.substring(start, keep ? pos + 1 : pos);
                if (token.length() > 0) {
                    tokens.addElement(token);
                }
                start = pos + 1;
            }
            if (start < s.length()) {
                tokens.addElement(s.substring(start));
            }
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    /**
     * Fills out with the scheme, host[:port] and path with query; missing parts are "".
     * "http://h:80/a?b" gives "http", "h:80", "/a?b".
     */
    public static final void parseUrl(String url, String[] out) {
        // out needs at least three slots; they are cleared first, so a null url leaves three empty
        // strings.
        out[0] = "";
        out[1] = "";
        out[2] = "";
        if (url == null) {
            return;
        }
        String rest = url;
        // Without "://" the whole text is host and path, and the scheme stays "".
        int scheme = rest.indexOf("://");
        if (scheme != -1) {
            out[0] = rest.substring(0, scheme);
            rest = rest.substring(scheme + 3);
        }
        int path = rest.indexOf('/');
        int query = rest.indexOf('?');
        // Whichever of '/' and '?' comes first ends the host: "h?q" gives host "h" and path "?q".
        if (query != -1 && (path == -1 || query < path)) {
            path = query;
        }
        if (path == -1) {
            out[1] = rest;
        } else {
            out[1] = rest.substring(0, path);
            out[2] = rest.substring(path);
        }
    }

    public static final void freeMemory() {
        System.gc();
    }

    /**
     * Lower case with all spaces removed; null gives "".
     */
    public static final String normalizeInput(String s) {
        if (s == null) {
            return "";
        }
        // Only ' ' is removed; tabs and other whitespace stay.
        return replaceAll(s.toLowerCase(), " ", "");
    }

    /**
     * Returns a sorted copy, ignoring case: order 0 ascending, any other value descending.
     */
    public static final String[] sortNames(String[] names, int order) {
        // order 0 asks sortIndices for ascending; the input array is left unchanged.
        int[] indices = sortIndices(names, order == 0);
        String[] sorted = new String[names.length];
        for (int i = 0; i < indices.length; i++) {
            sorted[i] = names[indices[i]];
        }
        return sorted;
    }

    /**
     * The default list first, the others in their given order.
     */
    public static final String[] orderGroups(String[] lists, String defaultList) {
        String[] ordered = new String[lists.length];
        int n = 0;
        for (int i = 0; i < lists.length; i++) {
            // Every entry equal to the default moves to the front, duplicates included: ["b", "a",
            // "c"] with "c" gives ["c", "b", "a"]. Entries must not be null; a null default
            // matches none.
            if (lists[i].equals(defaultList)) {
                ordered[n++] = lists[i];
            }
        }
        for (int i = 0; i < lists.length; i++) {
            if (!lists[i].equals(defaultList)) {
                ordered[n++] = lists[i];
            }
        }
        return ordered;
    }

    /**
     * The permutation that sorts keys, ignoring case; equal keys keep their order.
     */
    public static final int[] sortIndices(String[] keys, boolean ascending) {
        int[] order = new int[keys.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Insertion sort on the index array: each index is shifted left past keys that sort after
        // it.
        for (int i = 1; i < order.length; i++) {
            int current = order[i];
            // Null keys compare as "", and lower case plus String.compareTo orders by char code,
            // not by locale.
            String key = keys[current] == null ? "" : keys[current].toLowerCase();
            int j = i - 1;
            while (j >= 0) {
                String other = keys[order[j]] == null ? "" : keys[order[j]].toLowerCase();
                int cmp = other.compareTo(key);
                // Stopping on equal keys keeps them in input order both ways; example: ["b", "A",
                // "a"] ascending gives [1, 2, 0].
                if (ascending ? cmp <= 0 : cmp >= 0) {
                    break;
                }
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = current;
        }
        return order;
    }

    // UI members: fonts, images, emoticons, text markers.

    public static final Font getDefaultFont() {
        return Font.getDefaultFont();
    }

    public static final Font getSmallFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static final Font getMediumFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static final Font getLargeFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    public static final Font getBoldFont() {
        // Same font as getMediumBoldFont.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static final Font getSmallBoldFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public static final Font getMediumBoldFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static final Font getLargeBoldFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public static final Font getTitleFont() {
        // Proportional face, unlike the size and style shortcuts above, which use the system face.
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /**
     * Text of popups and prompts.
     */
    public static final Font getFont() {
        return getMediumFont();
    }

    public static final Font getLabelFont() {
        return getBoldFont();
    }

    /**
     * Text of the chat lines.
     */
    public static final Font getBodyFont() {
        return getMediumFont();
    }

    /**
     * Image names by set: 0 the branded ones (one folder per network), 1 the common ones.
     */
    private static String[][] imageNames = new String[2][];
    /**
     * One prefix shared by both sets; the last registerImages or setResourceGroup call sets it.
     */
    private static String resourcePrefix = "";
    private static String[] resourceFolders = { "", "" };
    /**
     * Whole files are cached under their path and strip frames under path#frame, until clearCache.
     */
    private static Hashtable images = new Hashtable();

    public static final void registerImages(String prefix, boolean branded, String[] names) {
        resourcePrefix = prefix;
        imageNames[branded ? 0 : 1] = names;
    }

    public static final void setResourceGroup(String prefix, int group, String folder) {
        resourcePrefix = prefix;
        // Group 0 selects the branded set, any other value the common set.
        resourceFolders[group == 0 ? 0 : 1] = folder;
    }

    public static final void selectNetworkResources(String network, int group) {
        resourceFolders[group == 0 ? 0 : 1] = network;
    }

    /**
     * 0 gives the current network's folder ("/im/aim/"), 1 the common one ("/im/").
     */
    public static final String getResourcePath(int group) {
        String folder = resourceFolders[group == 0 ? 0 : 1];
        return "/" + resourcePrefix + "/" + (isEmpty(folder) ? "" : folder + "/");
    }

    /**
     * id: bit 16 the set, bits 8-15 the name, bits 0-7 the frame of the strips (icons, emoticons,
     * anim: rows of square frames); bit 17 is ignored. Null when the file or frame is missing.
     */
    public static final Image loadImage(int id) {
        // Example: id 0x10203 gives set 1, name index 2 and frame 3; set 1 is never cut into
        // frames, so its frame bits are ignored.
        int set = (id >> 16) & 1;
        int index = (id >> 8) & 0xFF;
        int frame = id & 0xFF;
        String[] names = imageNames[set];
        // Also null before registerImages filled that set, or for a negative id.
        if (id < 0 || names == null || index >= names.length) {
            return null;
        }
        String name = names[index];
        String path = getResourcePath(set) + name + ".png";
        // Only these names in the branded set are strips; other files are returned whole.
        boolean strip = set == 0 && (name.equals("icons") || name.equals("emoticons") || name.equals("anim"));
        String cacheKey = strip ? path + "#" + frame : path;
        Image image = (Image) images.get(cacheKey);
        if (image != null) {
            return image;
        }
        image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {
                // A failed load is not cached, so the next call tries the file again.
                return null;
            }
            // The full file stays cached, so other frames of the same strip are cut without
            // reloading it.
            images.put(path, image);
        }
        if (strip) {
            // Frames are squares as tall as the image, side by side: a 16 px tall, 160 px wide
            // strip holds frames 0 to 9, and frame 10 gives null.
            int size = image.getHeight();
            if ((frame + 1) * size > image.getWidth()) {
                return null;
            }
            image = Image.createImage(image, frame * size, 0, size, size, 0);
            images.put(cacheKey, image);
        }
        return image;
    }

    public static final void clearCache() {
        images.clear();
    }

    /**
     * The emoticons: words, codes, and the strip frame of each; filled by init.
     */
    public static String[] names;
    public static String[] labels;
    public static int[] indexMap;
    public static int count;
    public static Object table;
    public static int[] emoticonImages;

    /**
     * Fills the parallel names and labels arrays, maps each code to its index in table, and sets
     * entry k of indexMap to k + 1.
     */
    public static final void init() {
        names = new String[] { "smile", "wink", "sad", "grin", "tongue", "surprise", "angry", "cool", "confused", "kiss" };
        labels = new String[] { ":)", ";)", ":(", ":D", ":P", ":O", ":@", "8)", ":S", ":*" };
        count = labels.length;
        indexMap = new int[count - 1];
        for (int k = 0; k < indexMap.length; k++) {
            indexMap[k] = k + 1;
        }
        emoticonImages = new int[count];
        Hashtable codes = new Hashtable();
        for (int i = 0; i < count; i++) {
            emoticonImages[i] = i;
            codes.put(labels[i], new Integer(i));
        }
        table = codes;
    }

    public static final String getLabel(int i) {
        return toText(i);
    }

    /**
     * The code of emoticon i.
     */
    public static final String toText(int i) {
        // table doubles as the initialized flag, so the first call fills the arrays.
        if (table == null) {
            init();
        }
        // Example: toText(3) reads indexMap[2], which is 3, giving ":D"; i = 0 gives ":)"
        // directly.
        return labels[i == 0 ? 0 : indexMap[i - 1]];
    }

    public static final void appendWithMarker(StringBuffer sb, char marker, short state) {
        // The state is cast to a char and written after the marker, so one marker pair is always
        // two chars.
        sb.append(marker).append((char) state);
    }

    /**
     * Replaces each emoticon code by the marker 0xE004 and the emoticon's index.
     */
    public static final StringBuffer formatChars(char[] chars, boolean unused) {
        if (table == null) {
            init();
        }
        Hashtable codes = (Hashtable) table;
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < chars.length) {
            Integer match = null;
            int length = 2;
            // Tries the two-char form first, then one char; every code is two chars, so only
            // two-char matches occur.
            while (match == null && length > 0) {
                if (i + length <= chars.length) {
                    match = (Integer) codes.get(new String(chars, i, length));
                }
                if (match == null) {
                    length--;
                }
            }
            if (match != null) {
                // Example: "a:)b" becomes 'a', the marker, char 0 and 'b', since ":)" has index 0.
                appendWithMarker(out, '\ue004', (short) match.intValue());
                i += length;
            } else {
                out.append(chars[i++]);
            }
        }
        return out;
    }

    /**
     * One token per call from pos: a plain run into text (sep[0] = 0), or one marker pair
     * (sep[0] = 0xE003 or 0xE004, state[0] = the char after it). Returns the position after it.
     */
    public static final int nextToken(char[] chars, int pos, int len, StringBuffer text, char[] sep, short[] state) {
        text.setLength(0);
        // A marker char counts only with a char after it; one in the last position is read as
        // plain text.
        if (isMarker(chars, pos, len)) {
            sep[0] = chars[pos];
            state[0] = (short) chars[pos + 1];
            return pos + 2;
        }
        sep[0] = 0;
        // A plain run stops before the next marker pair or at len; the caller loops until the
        // returned position reaches len.
        while (pos < len && !isMarker(chars, pos, len)) {
            text.append(chars[pos++]);
        }
        return pos;
    }

    private static boolean isMarker(char[] chars, int pos, int len) {
        return pos + 1 < len && (chars[pos] == '\ue003' || chars[pos] == '\ue004');
    }

    /**
     * One wrapped text item of the marked text, markers left out.
     */
    public static final Item layoutChars(FormScreen f, char[] chars, boolean unused, boolean unused2, boolean unused3, Font font) {
        StringBuffer plain = new StringBuffer();
        StringBuffer run = new StringBuffer();
        char[] sep = { 0 };
        short[] state = { 0 };
        int pos = 0;
        while (pos < chars.length) {
            // Marker tokens leave run empty, so their pairs add nothing to plain.
            pos = nextToken(chars, pos, chars.length, run, sep, state);
            plain.append(run.toString());
        }
        FormItem item = FormItem.createText(f, plain.toString(), font, false, -1, false, false, true, FormItem.textWidth(f), false);
        item.newLine = true;
        return item;
    }
}
