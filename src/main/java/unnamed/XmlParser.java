/*
 * Simple event-driven XML reader: parse alternates between reading text up to the next '<' and a
 * tag up to the next '>', and passes text, start tags and end tags to the XmlHandler. The first
 * start tag's name becomes rootName. Its end tag, or running out of input when a read begins, ends
 * parsing through ParseStopException, which parse swallows, while IOException reaches the caller.
 * Tag names are lowercased, text is passed untrimmed, and rootName is set once per instance.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public class XmlParser {
	private XmlHandler handler;
	private Reader reader;
	private StringBuffer textBuffer;
	private String rootName = null;
	private boolean lowerCaseNames;
	private boolean utf8Mode;
	private InputStream inputStream;

	public XmlParser(XmlHandler handler) {
		this.handler = handler;
		textBuffer = new StringBuffer();
		lowerCaseNames = true;
	}

	// Returns -1 at the end of input or for an unrecognized lead byte.
	public int readCodePoint() throws IOException {
		int mChar = reader.read();
		if (mChar == -1) {
			return -1;
		}
		// In UTF-8 mode each continuation byte must have the form 10xxxxxx, or an IOException is
		// thrown. A read of -1 inside a sequence masks to 0xFF and also fails that check.
		if (utf8Mode) {
			int offset = mChar & 0xFF;
			if ((offset & 0x80) == 0) {
				return offset;
			} else if ((offset & 0xF8) == 0xF0) {
				offset = (offset & 0x1F) << 6;
				int lsb = reader.read() & 0xFF;
				if ((lsb & 0xC0) != 0x80) {
					throw new IOException("Invalid UTF-8 format");
				}
				offset = offset + ((lsb & 0x3F) << 6);
				lsb = reader.read() & 0xFF;
				if ((lsb & 0xC0) != 0x80) {
					throw new IOException("Invalid UTF-8 format");
				}
				offset = offset + ((lsb & 0x3F) << 6);
				lsb = reader.read() & 0xFF;
				if ((lsb & 0xC0) != 0x80) {
					throw new IOException("Invalid UTF-8 format");
				}
				offset = offset + (lsb & 0x3F);
				return offset;
			} else if ((offset & 0xF0) == 0xE0) {
				offset = (offset & 0x1F) << 6;
				int lsb = reader.read() & 0xFF;
				if ((lsb & 0xC0) != 0x80) {
					throw new IOException("Invalid UTF-8 format");
				}
				offset = offset + ((lsb & 0x3F) << 6);
				lsb = reader.read() & 0xFF;
				if ((lsb & 0xC0) != 0x80) {
					throw new IOException("Invalid UTF-8 format");
				}
				offset = offset + (lsb & 0x3F);
				return offset;
			} else if ((offset & 0xE0) == 0xC0) {
				// Two-byte form: five lead bits, then six continuation bits, so 0xC3 0xA9 gives (3
				// << 6) + 0x29 = 233.
				offset = (offset & 0x1F) << 6;
				int lsb = reader.read() & 0xFF;
				if ((lsb & 0xC0) != 0x80) {
					throw new IOException("Invalid UTF-8 format");
				}
				offset = offset + (lsb & 0x3F);
				return offset;
			}
			return -1;
		}
		return mChar;
	}

	/**
	 * If the input has already ended, parsing stops. Otherwise characters are collected up to c,
	 * and a '<' or '>' delimiter, or the end of input, is left out of the result.
	 */
	private String readUntil(char c) throws IOException, ParseStopException {
		int mChar;
		StringBuffer buffer = new StringBuffer();
		mChar = readCodePoint();
		if (mChar == -1) { // EOF
			throw new ParseStopException();
		}
		
		while (mChar != -1 && mChar != c) {
			buffer.append((char)mChar);
			mChar = readCodePoint();
		}
		// The terminator is consumed, and only a terminator other than '<' or '>' is kept.
		// Example: "abc<" returns "abc".
		if (mChar != -1 && mChar != '<' && mChar != '>') {
			buffer.append((char)mChar);
		}
		return buffer.toString();
	}

	private boolean isWhitespace(char c) {
		if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
			return true;
		} else {
			return false;
		}
	}

	private Hashtable parseAttributes(String tagContent) {
		Hashtable result = new Hashtable();
		int length = tagContent.length();
		int pos = 0;
		int state = 0;
		char c;
		StringBuffer buffer;
		String name, value;
		while (pos < length) {
			buffer = new StringBuffer();
			c = tagContent.charAt(pos);
			// Skips whitespace before a name; if the tag ends here, it has no more attributes.
			while (isWhitespace(c) && pos < length) {
				pos++;
				if (pos != length) {
					c = tagContent.charAt(pos);
				} else {
					break;
				}
			}

			if (c == '>' || pos == length) {
				break;
			}
			state = 0;

			// Parse key
			while (c != '=') {
				buffer.append(c);
				pos++;
				if (pos != length) {
					c = tagContent.charAt(pos);
				} else {
					break;
				}
			}

			if (pos == length) {
				break;
			}

			name = buffer.toString();
			pos++;
			// A name whose '=' ends the tag gets an empty value.
			if (pos == length) {
				result.put(name, "");
				break;
			}
			c = tagContent.charAt(pos);
			// Skip for whitespace
			while (isWhitespace(c) && pos < length) {
				pos++;
				if (pos != length) {
					c = tagContent.charAt(pos);
				} else {
					break;
				}
			}

			state = 0;
			// State 0 is an unquoted value that ends at whitespace; states 1 and 2 are double- and
			// single-quoted values that end at their quote. Example: a="x y" b=z maps a to "x y"
			// and b to "z".
			if (c == '"') {
				state = 1;
			} else if (c == '\'') {
				state = 2;
			}

			buffer = new StringBuffer();
			if (state == 0) {
				buffer.append(c);
			}
			pos++;

			// Parse value
			while (pos < length) {
				c = tagContent.charAt(pos);
				pos++;
				if ((state == 0 && isWhitespace(c))
						|| (state == 1 && c == '"') || (state == 2 && c == '\'')) {
					break;
				}
				buffer.append(c);
			}
			value = buffer.toString();
			// A repeated name replaces the earlier value in the Hashtable.
			result.put(name, value);
		}
		return result;
	}

	private void parseTag() throws IOException, ParseStopException {
		String tag;
		boolean start = true;
		boolean empty = false;
		int tagOffset = 0;
		int tagSize = 0;
		String tagName = null;
		String content;
		Hashtable attributes = null;
		int min;

		// The '<' was already consumed by parseText, so tag holds everything between '<' and '>'.
		tag = readUntil('>');
		// Tags starting with '?', such as the XML declaration, produce no events.
		if (tag.startsWith("?")) {
			// Skip
			return;
		}

		tagOffset = 0;
		tagSize = tag.length();

		// Parse tag name
		if (tag.startsWith("/")) {
			start = false;
			tagOffset++;
		}

		// A self-closing tag such as "br/" gives content "br" and fires both startElement and
		// endElement.
		if (tag.endsWith("/")) {
			empty = true;
			tagSize--;
		}

		content = tag.substring(tagOffset, tagSize);
		// Get tag name
		for (min = 0; min < content.length(); min++) {
			if (isWhitespace(content.charAt(min))) {
				break;
			}
		}

		tagName = content.substring(0, min);
		if (lowerCaseNames) {
			tagName = tagName.toLowerCase();
		}
		
		// Parse attributes
		if (min != content.length()) {
			// A tag with only a name passes null attributes rather than an empty table.
			attributes = parseAttributes(content.substring(min + 1));
		} else {
			attributes = null;
		}

		// Test tag mode
		if (start) {
			if (rootName == null) {
				rootName = tagName;
			}
			handler.startElement(tagName, attributes);
		}

		// Empty and ending tags
		if (empty || !start) {
			handler.endElement(tagName);
			// Ending the root element stops the loop, so input after it is never read.
			if (rootName != null) {
				if (tagName.equals(rootName)) {
					throw new ParseStopException();
				}
			}

		}
	}

	private void parseText() throws IOException, ParseStopException {
		// Adjacent tags produce an empty string here, and it is still passed to the handler.
		String text = readUntil('<');
		handler.characters(text);
	}

	public void parse(InputStream inputStream) throws IOException {
		this.inputStream = inputStream;
		// Bytes are decoded with the platform's default encoding.
		InputStreamReader reader = new InputStreamReader(this.inputStream);
		parse(reader);
	}

	public void parse(Reader reader) throws IOException {
		this.reader = reader;
		try {
			while (true) {
				parseText();
				parseTag();
			}
		} catch (ParseStopException pse) {
			// Parsing stops at the end of input or at the root end tag.
		}
	}
}
