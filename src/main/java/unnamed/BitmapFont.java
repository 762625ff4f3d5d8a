/*
 * load reads a .bmf resource into the strip image, the character order, and the width and offset
 * of each character. render wraps a string in a BitmapText that draws from these values.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Font drawn from one strip of glyph images. A .bmf file holds the characters in strip order as a
 * UTF string, one width byte per character, and then a PNG of the strip, whose height is the line
 * height.
 */
public class BitmapFont {
	Image strip;
	String chars;
	int[] widths;
	/**
	 * offsets[i] is the x of character i in the strip, the running sum of the earlier widths:
	 * widths 5, 3, 4 give offsets 0, 5, 8.
	 */
	int[] offsets;
	int spaceWidth;

	public static BitmapFont load(String path) throws IOException {
		InputStream in = BitmapFont.class.getResourceAsStream(path);
		if (in == null) {
			// A missing resource is reported as an IOException that carries the path.
			throw new IOException(path);
		}
		try {
			DataInputStream data = new DataInputStream(in);
			BitmapFont font = new BitmapFont();
			font.chars = data.readUTF();
			int n = font.chars.length();
			font.widths = new int[n];
			font.offsets = new int[n];
			int x = 0;
			for (int i = 0; i < n; i++) {
				font.widths[i] = data.readUnsignedByte();
				font.offsets[i] = x;
				x += font.widths[i];
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			// Everything after the width bytes, up to the end of the stream, is taken as the PNG.
			for (int r = data.read(buffer); r != -1; r = data.read(buffer)) {
				png.write(buffer, 0, r);
			}
			byte[] bytes = png.toByteArray();
			font.strip = Image.createImage(bytes, 0, bytes.length);
			int space = font.chars.indexOf(' ');
			// A font without a space gets spaceWidth 0, so characters it lacks then take no room.
			font.spaceWidth = space < 0 ? 0 : font.widths[space];
			return font;
		} finally {
			// The stream is closed even when reading or image decoding fails.
			in.close();
		}
	}

	public BitmapText render(String text) {
		return new BitmapText(this, text);
	}
}
