/*
 * Static text helpers: breaking a string into lines that fit a pixel width in a given font, and
 * substring replacement. wrapText splits on newlines and hands any line still too wide to the
 * greedy word wrap, collecting lines in a CommandSet used as a list. The first line is limited by
 * width and later ones by insets.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextUtil {

  /**
   * The text comes back whole when either limit is zero or less, when it fits with no newline, or
   * when it is one character or shorter.
   */
  public static String[] wrapText(String text, Font font, int width, int insets) {
    if (width <= 0 || insets <= 0) {
      return new String[] {text};
    }

    char[] buf;
    boolean multiLine = (text.indexOf('\n') != -1);
    int textWidth = font.stringWidth(text);

    if (textWidth > width || multiLine) {

      if (text.length() > 1) {
        CommandSet lines = new CommandSet();

        if (!multiLine) {

          // width - wrap line
          wrapSegment(text, font, textWidth, width, insets, lines);

        } else {
          // multiline handling
          buf = text.toCharArray();

          int lineStart = 0;

          for (int i = 0; i < buf.length; ++i) {
            // At the final character the segment includes it, so text not ending in a newline
            // keeps its last character.
            if (buf[i] == '\n' || i == (buf.length - 1)) {
              String str = null;

              if (i == (buf.length - 1)) {
                // last iteration
                str = new String(buf, lineStart, (i + 1 - lineStart));
              } else {
                str = new String(buf, lineStart, (i - lineStart));
              }

              textWidth = font.stringWidth(str);

              if (textWidth > width) {
                // still too wide, wrap again
                wrapSegment(str, font, textWidth, width, insets, lines);
              } else {
                lines.add(str);
              }

              lineStart = i + 1;
              width = insets;
            }
          }
        }

        return (String[]) lines.toArray(new String[lines.size()]);
      }
    }

    return new String[] {text};
  }

  public static void wrapSegment(String text, Font font, int textWidth, int width, int insets, CommandSet lines) {
    wrapWords(text, font, textWidth, width, insets, lines);
  }

  /**
   * Greedy wrap at the last space or tab before overflow. A line with no space breaks before the
   * overflowing character; a character wider than the limit gets a line of its own.
   */
  public static void wrapWords(String text, Font font, int textWidth, int width, int insets, CommandSet lines) {
    int lineStart = 0;
    int lastSpace = -1;
    // Example: with every character 6 wide and both limits 30, "ab cd ef" becomes "ab" and "cd
    // ef"; the overflow at the second space breaks at the first, carrying 36 - 18 = 18 to the new
    // line.
    int spaceWidth = 0;
    int lineWidth = 0;
    int cw = 0;
    char[] buf = text.toCharArray();

    for (int i = 0; i < buf.length; ++i) {
      char c = buf[i];
      cw = font.charWidth(c);

      lineWidth += cw;

      // always wrap at \n
      if (c == '\n') {
        lines.add(new String(buf, lineStart, (i - lineStart)));

        lastSpace = -1;
        lineStart = i + 1;
        lineWidth = 0;
        width = insets;
        i = lineStart;

      } else if (lineWidth > width && i > lineStart) {
        if (lastSpace == -1) {
          // no space on this line, break before the current character, which is measured again
          --i;
          lines.add(new String(buf, lineStart, (i + 1 - lineStart)));
          lineStart = i + 1;
          lineWidth = 0;
        } else {
          lineWidth -= spaceWidth;
          lines.add(new String(buf, lineStart, (lastSpace - lineStart)));
          lineStart = lastSpace + 1;
          lastSpace = -1;
        }
        width = insets;
      } else if (c == ' ' || c == '\t') {
        lastSpace = i;
        spaceWidth = lineWidth;
      }
    }

    // What remains, even if empty, becomes the last line.
    lines.add(new String(buf, lineStart, (buf.length - lineStart)));
  }

  /**
   * Replaces non-overlapping matches from left to right, so "aa" replaced by "b" in "aaa" gives
   * "ba"; text without the target comes back unchanged.
   */
  public static String replaceAll(String text, String target, String replacement) {
    int index = text.indexOf(target);

    if (index != -1) {
      StringBuffer out = new StringBuffer();
      int i = 0;

      do {
        out.append(text.substring(i, index)).append(replacement);
        i = index + target.length();
        index = text.indexOf(target, i);
      } while (index != -1);

      out.append(text.substring(i));
      return out.toString();
    }

    return text;
  }
}
