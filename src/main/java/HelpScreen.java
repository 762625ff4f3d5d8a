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
			String str1 = localStringBuffer.toString();
			// Characters per line, assuming a fixed glyph width.
			int j = bluelava.getScreenWidth() / (Renderer.smallFont).charWidth;
			int k = 0;
			boolean bool = true;
			String str2 = "";
			// Word-wrap the text into lines that fit the screen width
			while (bool) {
				int m = 0;
				boolean bool2 = true;
				int i2;
				// Begins with the word carried over from the previous line.
				String str4 = "" + str2;
				while (bool2) {
					str2 = "";
					i2 = 0;

					char c;
					do {
						try {
							// The end of text is found by reading past it; the last partial line
							// is still added.
							c = str1.charAt(k++);
						} catch (IndexOutOfBoundsException localIndexOutOfBoundsException) {
							bool = false;
							bool2 = false;
							break;
						}
						if (c == '\n') {
							bool2 = false;
							m = 1;
							break;
						}
						str2 = str2 + c;
						i2++;
					} while (c != ' ');

					// Trailing spaces count toward the width; a word that would overflow waits in
					// str2 for the next line.
					if (str4.length() + i2 > j)
						break;
					str4 = str4 + str2;
					str2 = "";
				}
				lines.addElement(str4);
				// After a newline, an overflowing word gets its own line and an empty line follows
				// as a paragraph gap; these gaps count toward paging.
				if (m != 0) {
					if (str2 != "") {
						lines.addElement(str2);
						str2 = "";
					}

					lines.addElement("");
				} else if (!bool && str2 != "") {
					// at the end of the text a word that did not fit gets a line of its own
					lines.addElement(str2);
				}
			}
			lineCount = lines.size();

			lineHeight = (Renderer.smallFont).lineHeight;
			// 22 pixels are kept for the bottom bar.
			linesPerPage = (bluelava.getScreenHeight() - 22) / lineHeight;

			currentPage = 0;
			// Rounds up so a partial last page is counted.
			pageCount = (lineCount / linesPerPage);
			if (linesPerPage * pageCount < lineCount) {
				pageCount += 1;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	public final void exit() {
		lines = null;
	}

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
