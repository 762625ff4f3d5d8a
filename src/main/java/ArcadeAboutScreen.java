/*
 * Loads a bundled text resource when the screen is entered, word-wraps it to the width of the
 * small font, and splits the wrapped lines into pages that fit above a footer bar. enter fills
 * lines, lineCount, linesPerPage and pageCount, which keyPressed and paint read, so enter must run
 * before either of them. Keys 1 and 3 go back a page, keys 2 and 4 go forward, and key 23 leaves
 * the screen. paint draws the current page's lines at half the screen width, then a footer with
 * DONE and the page number.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ArcadeAboutScreen extends BaseScreen {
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
			InputStream localInputStream = getClass().getResourceAsStream("/arcade_about.txt");
			StringBuffer localStringBuffer = new StringBuffer(2048);
			InputStreamReader localInputStreamReader = new InputStreamReader(localInputStream);
			int i;
			while ((i = localInputStreamReader.read()) != -1) {
				localStringBuffer.append((char) i);
			}

			localInputStreamReader.close();
			String text = localStringBuffer.toString();
			// The line limit is counted in characters of one fixed width: a 120-pixel screen with
			// 5-pixel characters allows 24 characters per line.
			int maxChars = bluelava.getScreenWidth() / (Renderer.smallFont).charWidth;
			int pos = 0;
			boolean moreText = true;
			String word = "";
			// Word-wrap the text into lines that fit the screen width
			while (moreText) {
				int paragraphEnd = 0;
				boolean lineOpen = true;
				int wordLength;
				// Each pass starts its line with the word that overflowed the previous line, if
				// there was one.
				String line = "" + word;
				while (lineOpen) {
					word = "";
					wordLength = 0;

					char c;
					do {
						try {
							// Reading past the end throws, and that is how the end of the text is
							// found: both loops stop, and the current line is still added below.
							c = text.charAt(pos++);
						} catch (IndexOutOfBoundsException localIndexOutOfBoundsException) {
							moreText = false;
							lineOpen = false;
							break;
						}
						// A newline ends the line early; paragraphEnd records that the pending word must
						// not be carried into the next paragraph.
						if (c == '\n') {
							lineOpen = false;
							paragraphEnd = 1;
							break;
						}
						word = word + c;
						wordLength++;
					} while (c != ' ');

					// Words keep their trailing space, which counts toward the width; a word that
					// would overflow stays in word for the next line.
					if (line.length() + wordLength > maxChars)
						break;
					line = line + word;
					word = "";
				}
				lines.addElement(line);
				// After a newline or at the end of the text, a word that didn't fit gets a line of its
				// own.
				if ((paragraphEnd != 0 || !moreText) && (word != "")) {
					lines.addElement(word);
					word = "";
				}
			}
			lineCount = lines.size();

			lineHeight = (Renderer.smallFont).lineHeight;
			// 20 pixels are held back for the footer: a 208-pixel screen with 9-pixel lines gives
			// (208 - 20) / 9 = 20 lines per page.
			linesPerPage = (bluelava.getScreenHeight() - 20) / lineHeight;

			currentPage = 0;
			// Rounds up: 45 lines at 20 per page gives 2, and because 40 < 45 a third page is
			// added. If linesPerPage is 0, the division throws and the catch below leaves
			// pageCount unset.
			pageCount = (lineCount / linesPerPage);
			if (linesPerPage * pageCount < lineCount) {
				pageCount += 1;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	public final void drawOverlay(Graphics paramGraphics, int paramInt1, int paramInt2) {
		// Paints the gradient onto bluelava's back buffer, not onto the Graphics or coordinates
		// passed in.
		Renderer.drawGradient(bluelava.backBuffer, -1);
	}

	public final void exit() {
		lines = null;
	}

	/**
	 * Paging stays within 0 to pageCount - 1 and repaints only when the page actually changes;
	 * true is returned for every key, handled or not.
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
		// j is the top of the footer bar, so the black fill covers only the text area above it.
		int j = bluelava.screenHeight - 2;

		paramGraphics.setColor(0, 0, 0);
		paramGraphics.fillRect(0, 0, i, j);

		// The slice ends at lineCount, so the last page can be short: with 45 lines at 20 per
		// page, page 3 shows indexes 40 to 44.
		int k = currentPage * linesPerPage;
		int m = k + linesPerPage;
		if (m > lineCount) {
			m = lineCount;
		}
		int n = 4;
		for (int i1 = k; i1 < m; i1++) {
			(Renderer.smallFont).drawText(
					paramGraphics,
					(String) lines.elementAt(i1),
					bluelava.getScreenWidth() / 2, 
					n,
					1);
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
