/*
 * Loads the bundled help text when the screen is entered, word-wraps it to the width of the small
 * font, and pages the wrapped lines above a footer bar. Each newline ends a paragraph, and a blank
 * line is added after it. enter fills lines, lineCount, linesPerPage and pageCount, which
 * keyPressed and paint read, so enter must come first. Keys 1 and 3 go back a page, keys 2 and 4
 * go forward, and key 23 leaves the screen. Lines are drawn from the left edge, and the footer
 * shows DONE and the page number.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends BaseScreen {
	public int lineCount;
	public int linesPerPage;
	public int currentPage;
	public int pageCount;
	public int lineHeight;
	public Vector lines;

	public final void enter(Object paramObject) {
		active = true;

		lines = new Vector();

		try {
			InputStream localInputStream = getClass().getResourceAsStream("/help.txt");
			StringBuffer localStringBuffer = new StringBuffer(2048);
			InputStreamReader localInputStreamReader = new InputStreamReader(localInputStream);
			int i;
			while ((i = localInputStreamReader.read()) != -1) {
				localStringBuffer.append((char) i);
			}

			localInputStreamReader.close();
			String text = localStringBuffer.toString();
			// Width is counted in fixed-width characters: a 120-pixel screen with 5-pixel
			// characters gives 24 per line.
			int maxChars = bluelava.getScreenWidth() / (Renderer.smallFont).charWidth;
			int pos = 0;
			boolean moreText = true;
			String word = "";
			// Word-wrap the text into lines that fit the screen width
			while (moreText) {
				int paragraphEnd = 0;
				boolean lineOpen = true;
				int wordLength;
				String line = "" + word;
				while (lineOpen) {
					word = "";
					wordLength = 0;

					char c;
					do {
						try {
							// Running off the end throws, which is how the end of the text is
							// detected; the line built so far is still added below.
							c = text.charAt(pos++);
						} catch (IndexOutOfBoundsException localIndexOutOfBoundsException) {
							moreText = false;
							lineOpen = false;
							break;
						}
						if (c == '\n') {
							lineOpen = false;
							paragraphEnd = 1;
							break;
						}
						word = word + c;
						wordLength++;
					} while (c != ' ');

					// Trailing spaces count toward the width; a word that would overflow waits in
					// word for the next line.
					if (line.length() + wordLength > maxChars)
						break;
					line = line + word;
					word = "";
				}
				lines.addElement(line);
				// A paragraph's pending word and then a blank line are added. Traced, "A\n\nB"
				// gives A, blank, blank, blank, B, because the empty second paragraph adds its own
				// empty line plus another blank.
				if (paragraphEnd != 0) {
					if (word != "") {
						lines.addElement(word);
						word = "";
					}

					lines.addElement("");
				} else if (!moreText && word != "") {
					// at the end of the text a word that did not fit gets a line of its own
					lines.addElement(word);
				}
			}
			lineCount = lines.size();

			lineHeight = (Renderer.smallFont).lineHeight;
			// 22 pixels are held back for the footer: a 208-pixel screen with 9-pixel lines gives
			// 20 lines per page.
			linesPerPage = (bluelava.getScreenHeight() - 22) / lineHeight;

			currentPage = 0;
			// Rounds up, so 45 lines at 20 per page makes 3 pages. A linesPerPage of 0 throws
			// here, and the catch leaves pageCount unset.
			pageCount = (lineCount / linesPerPage);
			if (linesPerPage * pageCount < lineCount) {
				pageCount += 1;
			}
		} catch (Exception localException) {
			// Any failure is printed, and lines keeps whatever was wrapped before it.
			localException.printStackTrace();
		}
	}

	public final void exit() {
		lines = null;
	}

	/**
	 * Page changes stay between 0 and pageCount - 1 and repaint only when the page moves; every
	 * key returns true.
	 */
	public final boolean keyPressed(int paramInt) {
		switch (paramInt) {
		case 1:
		case 3:
			if (currentPage > 0) {
				currentPage -= 1;
				bluelava.repaint2();
			}
			break;
		case 2:
		case 4:
			if (currentPage < pageCount - 1) {
				currentPage += 1;
				bluelava.repaint2();
			}
			break;
		case 23:
			bluelava.goBack();
			break;
		}

		return true;
	}

	public final void paint(Graphics paramGraphics, boolean paramBoolean) {
		int i = bluelava.getScreenWidth();
		int j = bluelava.screenHeight - 2;

		paramGraphics.setColor(0, 0, 0);
		paramGraphics.fillRect(0, 0, i, j);

		// The last page may be short: with 45 lines, page 3 draws indexes 40 to 44.
		int k = currentPage * linesPerPage;
		int m = k + linesPerPage;
		if (m > lineCount) {
			m = lineCount;
		}
		int n = 4;
		for (int i1 = k; i1 < m; i1++) {
			(Renderer.smallFont).drawText(paramGraphics, (String) lines.elementAt(i1), 0, n, 0);
			n += lineHeight;
		}

		paramGraphics.setColor(0, 0, 128);
		paramGraphics.fillRect(0, j, i, 17);
		(Renderer.smallFont).drawText(paramGraphics, "DONE", 2, bluelava.screenHeight, 0);
		(Renderer.smallFont).drawText(
			paramGraphics, 
			"PAGE " + (currentPage + 1) + " OF " + pageCount, 
			bluelava.screenWidth, 
			bluelava.screenHeight, 
			2);
	}
}
