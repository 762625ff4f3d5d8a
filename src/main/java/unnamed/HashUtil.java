/*
 * Computes MD5 digests of strings and returns them in two formats. md5Raw and md5Hex both call the
 * private md5, which packs each character's low byte into padded 64-byte blocks and runs the
 * four-round compression over every block; the two public methods differ only in how they format
 * the 16 result bytes. SHIFTS and TABLE are filled once when the class loads and are only read
 * afterwards.
 */
package unnamed;

/**
 * MD5 (RFC 1321) for the digest login. Input bytes are the low 8 bits of each character, so a raw
 * digest (chars 0-255) can be hashed again inside a longer string.
 */
public final class HashUtil {
    /**
     * Rotation amounts, four per round. Step i uses index (i/16)*4 + i%4; for example step 37 uses
     * index 9, which holds 11.
     */
    private static final int[] SHIFTS = {
        7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
    };

    private static final int[] TABLE = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // Entry i is the whole part of |sin(i+1)| times 2^32. Casting through long keeps
            // values above Integer.MAX_VALUE as their wrapped 32-bit pattern, whereas a direct
            // double-to-int cast would clamp them.
            TABLE[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private HashUtil() {
    }

    /** The 16 digest bytes as characters 0-255. */
    public static final String md5Raw(String text) {
        byte[] digest = md5(text);
        StringBuffer out = new StringBuffer(16);
        for (int i = 0; i < 16; i++) {
            // Masking turns the signed byte into 0-255, so byte -1 becomes character 255 rather
            // than a negative value.
            out.append((char) (digest[i] & 0xff));
        }
        return out.toString();
    }

    /** The digest as 32 lower-case hex digits. */
    public static final String md5Hex(String text) {
        byte[] digest = md5(text);
        StringBuffer out = new StringBuffer(32);
        for (int i = 0; i < 16; i++) {
            int b = digest[i] & 0xff;
            // Appends the high nibble and then the low nibble; byte 0x3f gives '3' then 'f'.
            out.append("0123456789abcdef".charAt(b >> 4)).append("0123456789abcdef".charAt(b & 15));
        }
        return out.toString();
    }

    private static byte[] md5(String text) {
        if (text == null) {
            // A null text hashes the same as the empty string.
            text = "";
        }
        int length = text.length();
        // The text, the 0x80 marker and the 8-byte length must all fit. For 55 chars, (55+8)/64+1
        // gives 1 block; for 56 chars it gives 2 blocks, since 56+1+8 is more than 64.
        int blocks = (length + 8) / 64 + 1;
        byte[] data = new byte[blocks * 64];
        for (int i = 0; i < length; i++) {
            // The cast keeps only the low 8 bits, so char 0x141 is hashed as byte 0x41.
            data[i] = (byte) text.charAt(i);
        }
        data[length] = (byte) 0x80;
        long bits = (long) length * 8;
        for (int i = 0; i < 8; i++) {
            // The length in bits fills the last 8 bytes, least significant byte first; 3 chars put
            // 24 in the first of them.
            data[data.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int a0 = 0x67452301;
        int b0 = 0xefcdab89;
        int c0 = 0x98badcfe;
        int d0 = 0x10325476;
        int[] m = new int[16];
        for (int block = 0; block < blocks; block++) {
            for (int i = 0; i < 16; i++) {
                int p = block * 64 + i * 4;
                // Each 32-bit word is read little-endian from the current block.
                m[i] = (data[p] & 0xff) | ((data[p + 1] & 0xff) << 8) | ((data[p + 2] & 0xff) << 16)
                        | ((data[p + 3] & 0xff) << 24);
            }
            int a = a0;
            int b = b0;
            int c = c0;
            int d = d0;
            for (int i = 0; i < 64; i++) {
                int f;
                int g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                int sum = a + f + TABLE[i] + m[g];
                int s = SHIFTS[(i / 16) * 4 + (i & 3)];
                a = d;
                d = c;
                c = b;
                // Rotates the sum left by s and adds b. The assignments above move a, c and d down
                // one place each step.
                b = b + ((sum << s) | (sum >>> (32 - s)));
            }
            // Adding each block's result into the running state makes every block build on the
            // ones before it.
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        byte[] digest = new byte[16];
        int[] words = { a0, b0, c0, d0 };
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Writes each state word little-endian, starting with a0.
                digest[i * 4 + j] = (byte) (words[i] >>> (8 * j));
            }
        }
        return digest;
    }
}
