/*
 * Shows a full-screen list of entries with icons and handles an options popup, an about panel and
 * a per-entry help panel, and can open an entry's site. The first paint shows a loading message
 * and starts run() on a new thread. run() calls loadData, which uses checkVersion and
 * downloadResource to fetch a version file and a configuration file, optionally cached in a record
 * store, and parses the configuration into labels, entries and icons. Key presses and commands
 * then change the selection, scroll indexes and the popupVisible, aboutVisible and helpVisible
 * flags, and call repaint. paint reads those fields and also recomputes visibleRows and
 * lastVisibleIndex, which key scrolling depends on.
 */
package unnamed;

import com.brivonix.satellite.SatelliteMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ChannelCanvas extends Canvas implements CommandListener, Runnable {

	private SatelliteMidlet midlet;

	/**
	 * Number of list entries read from the configuration; the rows, the icons and the selection
	 * bounds all follow it.
	 */
	private int itemCount;

	/**
	 * Four strings per entry, stored flat, so entry i uses slots i*4 to i*4+3. Slot 0 is the row
	 * label, slot 1 is the help text shown for the selection, and slot 2 is the site to open.
	 */
	private String[] entries;

	/**
	 * Nine labels read in order from the configuration. Index 0 is the default right soft key and
	 * the about title. Index 2 is the right soft key while a panel is open, 4 the left soft key
	 * and exit label, 5 the help title, 7 the options title and 8 the list heading. Indexes 1, 3
	 * and 6 fill the options popup.
	 */
	private String[] menuLabels = new String[9];

	/**
	 * One decoded image per entry, drawn at the left of its row.
	 */
	private Image[] icons;

	/**
	 * Must be set by loadImage before the first paint, which draws this image and uses its height
	 * to place the list.
	 */
	private Image background;

	private String aboutText;

	/**
	 * Number of lines skipped at the top of the about or help text; paint passes it to drawLines,
	 * and key presses change it.
	 */
	private int textScroll;

	/**
	 * Set by each paint from the result of drawLines; keyPressed lets the text scroll down only
	 * while it is true.
	 */
	private boolean hasMoreText;

	private int canvasWidth;

	private int canvasHeight;

	private String imagePath = "/carrier.png";

	private int bgColor = 0x000000;

	private int textColor = 0xffffff;

	private int highlightTextColor = 0x000000;

	private int highlightColor = 0xfbf07c;

	/**
	 * Thirty colours, one for each pixel line of the 30-pixel selected row, drawn top to bottom as
	 * a gradient.
	 */
	private int[] gradientColors = { 0xcdb500, 0xfff8c8, 0xfff8c8, 0xfff294,
			0xfff294, 0xfff294, 0xfff294, 0xfff294, 0xfff294, 0xfff294,
			0xfff294, 0xfff294, 0xfff294, 0xfff294, 0xfee000, 0xfee000,
			0xfee000, 0xfee000, 0xfee000, 0xfee000, 0xfee000, 0xfee000,
			0xfee000, 0xfee000, 0xf1d500, 0xf1d500, 0xdbc100, 0xdbc100,
			0xcdb500, 0xcdb500, };

	private int borderColor = 0x000000;

	private int popupColor = 0x000000;

	private int popupBorderColor = 0x1c2a2e;

	private int popupTitleColor = 0x000000;

	private int popupTitleTextColor = 0xaaaaaa;

	private int popupTextColor = 0xffffff;

	private int popupSelectedTextColor = 0x000000;

	private int popupSelectedColor = 0xfee000;

	private int popupSeparatorColor = 0x1c2a2e;

	private int popupShadowColor = 0x1c2a2e;

	/**
	 * Sixteen colours, one for each pixel line of the footer bar behind the soft key labels.
	 */
	private int[] footerGradient = { 0xcdb500, 0xfff8c8, 0xfff294, 0xfff294,
			0xfff294, 0xfff294, 0xfff294, 0xfee000, 0xfee000, 0xfee000,
			0xfee000, 0xfee000, 0xf5d900, 0xdbc100, 0xcdb500, 0xcdb500, };

	private int footerStartColor = 0xfee000;

	private int footerEndColor = 0x000000;

	/**
	 * Index of the highlighted entry, kept between 0 and itemCount - 1 by the key handling.
	 */
	private int selectedIndex;

	/**
	 * Highlighted row of the options popup, from 0 to popupItems.length - 1; it is reset to 0
	 * whenever FIRE closes the popup.
	 */
	private int popupIndex;

	private boolean popupVisible;

	private boolean aboutVisible;

	private boolean helpVisible;

	/**
	 * Entry drawn in the first list row; key handling and run() move it so that the selection
	 * stays in view.
	 */
	private int firstVisibleIndex = 0;

	/**
	 * Last entry that fits on screen; paint recomputes it from visibleRows, and key handling
	 * shifts it together with firstVisibleIndex.
	 */
	private int lastVisibleIndex = 0;

	private int visibleRows = 0;

	/**
	 * True until the first load attempt ends. paint, key handling, sizeChanged and run() all
	 * branch on it, and run() clears it from the loading thread.
	 */
	private boolean loading = true;

	/**
	 * Set by the first paint after loading, so keys are handled only once the list and visibleRows
	 * exist.
	 */
	private boolean painted = false;

	/**
	 * Ensures that only the first paint during loading starts the loader thread.
	 */
	private boolean loadStarted = false;

	private static final int ITEM_HORIZONTAL_SPACE = 30;

	private static final int ITEM_VERTICAL_SPACE = 30;

	/**
	 * The three options popup entries, in the order the FIRE key handles them: launch, help and
	 * close.
	 */
	private String[] popupItems = new String[3];

	private String softKeyLeft;

	private String softKeyRight;

	/**
	 * Registers itself as its own command listener and takes the whole screen, so paint draws its
	 * own soft key labels along the bottom.
	 */
	public ChannelCanvas(SatelliteMidlet midlet) {
		this.midlet = midlet;
		this.setCommandListener(this);
		this.setFullScreenMode(true);
	}

	/**
	 * Resets the selection and loads the banner image from the application's resources; a failure
	 * is only printed.
	 */
	public final void loadImage() {
		try {

			selectedIndex = 0;

			background = Image.createImage(imagePath);

		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * The main method, paints the application
	 * 
	 * @param graphics
	 */
	public final void paint(final Graphics graphics) {

		// Size is read on every paint, so a changed screen size is picked up on the next redraw.
		canvasWidth = getWidth();

		canvasHeight = getHeight();

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		int fontHeight = font.getHeight();

		// The footer is one text line plus two pixels; the list clip and visibleRows both leave
		// this much space at the bottom.
		int footerHeight = fontHeight + 2;

		int visibleTop = 0;

		Graphics g = null;

		int Y = 0;

		graphics.setColor(bgColor);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);

		graphics.drawImage(background, (canvasWidth >> 1), 1,
				Graphics.TOP | Graphics.HCENTER);

		// The list starts two pixels below the banner, which is itself drawn one pixel from the
		// top.
		Y += background.getHeight() + 1 + 1;

		if (!loading) {

			graphics.setFont(font);
			graphics.setColor(textColor);
			graphics.drawString(menuLabels[8] + "...", (canvasWidth >> 1), Y,
					Graphics.TOP | Graphics.HCENTER);

			Y += fontHeight + 6;

			int depth = gradientColors.length;

			// The clip begins 5 pixels above the first row, matching the highlight box drawn at Y
			// - 5, and ends above the footer, so rows scrolled past either edge are cut off.
			visibleTop = Y - 5;
			graphics.setClip(0, visibleTop, canvasWidth, canvasHeight
					- (visibleTop + fontHeight + 2));

			// Moves the start up one row height per hidden entry, so entry firstVisibleIndex lands
			// in the first slot; for example, with firstVisibleIndex 3 the start moves up 90
			// pixels.
			Y -= ITEM_VERTICAL_SPACE * firstVisibleIndex;

			// k always equals i. Rows before firstVisibleIndex are skipped but still advance Y.
			for (int i = 0, k = 0; i < itemCount; i++, k++) {

				if (k >= firstVisibleIndex) {

					String name = entries[i * 4];

					if (k == selectedIndex) {

						graphics.setColor(borderColor);
						graphics.drawRect(1, Y - 5, canvasWidth - 9,
								ITEM_VERTICAL_SPACE + 1);

						// With gradient colours the highlight is drawn line by line, one colour
						// per pixel row; an empty array falls back to a solid fill.
						if (depth > 0) {

							for (int d = 0; d < depth; d++) {
								graphics.setColor(gradientColors[d]);
								graphics.drawLine(2, Y - 4 + d, canvasWidth
										- 10, Y - 4 + d);
							}
						}

						else {

							graphics.setColor(highlightColor);
							graphics.fillRect(2, Y - 4, canvasWidth - 4,
									ITEM_VERTICAL_SPACE);

						}

						graphics.setColor(highlightTextColor);

					} else {

						graphics.setColor(textColor);

					}

					graphics.drawImage(icons[i], 5, Y,
							Graphics.TOP | Graphics.LEFT);

					graphics.drawString(name, ITEM_HORIZONTAL_SPACE + 5, Y
							+ 3, Graphics.TOP | Graphics.LEFT);

				}

				Y += ITEM_VERTICAL_SPACE;
			}

		}

		// The clip is reset so the footer and the popups can draw over the whole screen.
		graphics.setClip(0, 0, canvasWidth, canvasHeight);

		if (!loading) { // DRAW OPTIONS MENU
			if (footerGradient.length > 0) {
				for (int d = 0; d < footerGradient.length; d++) {
					graphics.setColor(footerGradient[d]);
					graphics.drawLine(2, canvasHeight - footerHeight + d + 2,
							canvasWidth, canvasHeight - footerHeight + d + 2);
				}
			}

			else {
				graphics.setColor(footerStartColor);
				graphics.fillRect(0, canvasHeight - footerHeight, canvasWidth,
						footerHeight);

			}

			graphics.setColor(footerEndColor);
			graphics.drawString(softKeyLeft, 5, canvasHeight
					- font.getHeight(), Graphics.TOP | Graphics.LEFT);

			graphics.drawString(softKeyRight, canvasWidth - 5, canvasHeight
					- font.getHeight(), Graphics.TOP | Graphics.RIGHT);

			// INITIALIZE VISIBLE INDEXES
			visibleRows = (canvasHeight - visibleTop - footerHeight)
					/ ITEM_VERTICAL_SPACE;
			// Example: height 320, list top 60 and footer 16 give (320 - 60 - 16) / 30 = 8 rows,
			// so with firstVisibleIndex 0 the last visible entry is 7. Key scrolling relies on
			// these values, which exist only after this paint.
			lastVisibleIndex = firstVisibleIndex + visibleRows - 1;

			// About and help share one panel, and showing either one hides the options popup.
			if (aboutVisible || helpVisible) {

				popupVisible = false;

				// The panel is three quarters of the screen in each direction, centred and shifted
				// 5 pixels right. translate makes the panel's top-left corner the origin for the
				// drawing below.
				int popWidth = 3 * (canvasWidth >> 2) ;
				int popHeight = 3 * (canvasHeight >> 2);
				Font titleFont = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
				g = graphics;
				g.setFont(titleFont);

				int popX = (canvasWidth >> 1) - (popWidth >> 1)
						+ 5;
				int popY = (canvasHeight >> 1) - (popHeight >> 1);
				g.translate(popX, popY);

				g.setColor(popupShadowColor);
				g.fillRoundRect(3, 3, popWidth + 1, popHeight + 1, 5, 5);

				g.setColor(0x000000);
				g.drawRect(-1, -1, popWidth + 1, popHeight + 1);

				g.setColor(popupColor);
				g.fillRect(0, 0, popWidth, popHeight);

				g.setColor(popupTitleColor);
				g.fillRect(0, 0, popWidth, titleFont.getHeight() + 1);

				g.setColor(0xffffff);
				g.drawString(aboutVisible ? menuLabels[0] : menuLabels[5],
						3, 0, Graphics.TOP | Graphics.LEFT);

				int tY = titleFont.getHeight() + 1;

				g.setColor(popupSeparatorColor);
				g.drawLine(0, tY, popWidth, tY);
				tY++;

				g.setColor(popupTextColor);

				Font font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_SMALL);

				g.setFont(font2);

				// The about text is the application name, a version line and the configured about
				// text; help shows slot 1 of the selected entry. Both are wrapped to the panel
				// width.
				String[] about = wrapText(aboutVisible ? (midlet
						.getAppProperty("MIDlet-Name")
						+ "\n"
						+ "v"
						+ SatelliteMidlet.appVersion
						+ "\n" + aboutText)
						: entries[selectedIndex * 4 + 1], font2, popWidth);

				// Text stops at the font height plus 15 pixels above the panel bottom, which
				// leaves room for the two scroll arrows and the about footer line.
				hasMoreText = drawLines(about, tY,popHeight - font2.getHeight() - 15,
						textScroll, Graphics.LEFT | Graphics.TOP, font2, g);

				// The up arrow appears once the text is scrolled, and the down arrow appears while
				// drawLines reports lines below.
				if (textScroll != 0) {
					drawBevel((3 + popWidth) >> 1, popHeight
							- font2.getHeight() - 15, 5, true, g);
				}

				if (hasMoreText) {
					drawBevel((3 + popWidth) >> 1, popHeight
							- font2.getHeight() - 7, 5, false, g);
				}

				Font fontAbout = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);

				g.setFont(fontAbout);

				if (aboutVisible) {
					g.drawString("\u00a92007 Example Studio", popWidth >> 1, popHeight
							- fontAbout.getHeight(), Graphics.HCENTER
							| Graphics.TOP);

				}

			} else if (popupVisible) {

				// Showing the options popup clears both panel flags.
				helpVisible = aboutVisible = false;

				Font titleFont = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
				g = graphics;
				g.setFont(titleFont);

				// Half the screen plus 7 pixels wide, and tall enough for a title row and three
				// item rows.
				int popWidth = (((canvasWidth >> 1)) + 7);
				int popHeight = (titleFont.getHeight()) * 4 + 7 ;

				int popX = (canvasWidth >> 1) - (popWidth >> 1) ;
				// The vertical offset uses a quarter of the height rather than half, so the popup
				// sits below the screen's centre line.
				int popY = (canvasHeight >> 1) - (popHeight >> 2);

				g.translate(popX, popY);

				g.setColor(popupShadowColor);
				g.fillRoundRect(3, 3, popWidth + 1, popHeight + 1, 5, 5);

				g.setColor(popupBorderColor);
				g.drawRect(-1, -1, popWidth + 1, popHeight + 1);

				g.setColor(popupColor);
				g.fillRect(0, 0, popWidth, popHeight);

				g.setColor(popupTitleColor);
				g.fillRect(0, 0, popWidth, titleFont.getHeight() + 1);

				g.setColor(popupTitleTextColor);
				g.drawString(menuLabels[7] + "...", 3, 0, Graphics.TOP | Graphics.LEFT);

				int tY = titleFont.getHeight() + 1;
				g.setColor(popupSeparatorColor);
				g.drawLine(0, tY, popWidth, tY);
				tY++;

				// Each item row is the font height plus one, followed by a separator line. The
				// highlighted row is filled first so that its text draws on top.
				for (int ii = 0; ii < popupItems.length; ii++) {

					if (popupIndex == ii) {
						g.setColor(popupSelectedColor);
						g.fillRect(0, tY, popWidth, titleFont.getHeight() + 1);
						g.setColor(popupSelectedTextColor);
					} else {
						g.setColor(popupTextColor);
					}

					g.drawString(popupItems[ii], 3, tY, Graphics.TOP | Graphics.LEFT);

					tY += titleFont.getHeight() + 1;
					g.setColor(popupSeparatorColor);
					g.drawLine(0, tY, popWidth, tY);

					tY++;
				}
			}
		} else {
			graphics.setColor(textColor);
			// While loading, only the banner and the text of the icc-loading-msg application
			// property are shown.
			graphics.drawString(midlet.getAppProperty("icc-loading-msg"),
					canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER
							| Graphics.TOP);
			// The first paint starts run() on its own thread, so the downloads never hold the
			// event thread. run() loads the data once, then repositions the list.
			if (!loadStarted) {
				loadStarted = true;
				new Thread(this).start();
			}
		}

		if (!loading) {

			painted = true;

		}

	}

	/**
	 * 
	 * @param text
	 *            has text to wrap and draw
	 * @param posY
	 *            has vertical position where we start drawing
	 * @param popHeight
	 *            has maximum height to draw
	 * @param offset
	 *            has number of lines to skip from top, used for scrolling
	 * @param pos
	 *            has alignment of text
	 * @param font
	 *            has font to use when drawing
	 * @param g
	 *            has graphics to draw with
	 * @return true if there are more lines left
	 */
	private boolean drawLines(String[] text, int posY, int popHeight,
			int offset, int pos, Font font, Graphics g) {
		
		// If the requested offset would leave empty space below the last line, the first offset at
		// which all remaining lines fit is used instead. Example: 10 lines, font height 12, posY
		// 14 and popHeight 100 fit from i when (10 - i) * 13 + 14 < 100, first at i = 4, so offset
		// 7 becomes 4 while offset 3 is kept. textScroll itself is not changed.
		int fH = font.getHeight();
		int i = 0;
		int moreLines = 0;
		if (0 != offset) {
			for (i = 0; i < offset; i++) {
				if (popHeight > posY + (text.length - i) * (fH + 1)) {
					offset = i;
					break;
				}
			}

		}

		// Lines are placed every font height plus one. The first line whose bottom passes
		// popHeight stops the loop and marks that text remains.
		for (i = offset; i < text.length; i++) {
			int by = posY + (i - offset) * (fH + 1);
			if (popHeight < by + fH) {
				if (text.length > i) {
					moreLines = 1;
				}
				break;
			}
			int bx = 3;
			// Only an alignment of exactly TOP | HCENTER centres on the canvas width; any other
			// value draws at x = 3.
			if ((Graphics.TOP | Graphics.HCENTER) == pos) {
				bx = getWidth() >> 1;
			}

			g.drawString(text[i], bx, by, pos);
		}

		return moreLines == 1;
	}

	/**
	 * 
	 * @param str
	 * @param font
	 * @param wid
	 * @return breaks text to fit in the lcd
	 */
	private static String[] wrapText(String str, Font font, int wid) {
		// At most 150 lines are produced, and text beyond that is dropped.
		String[] text = new String[150];

		// Four pixels of margin; for example, a 100-pixel panel leaves 96, so with 6-pixel
		// characters 16 fit and the 17th ends the line.
		wid -= 4;

		int w = 0;
		int lineStart = 0;
		int stringStart = 0;
		int currentIndex = 0;

		if (null != str) {

			int strLen = str.length();
			char character;

			while (currentIndex < text.length) {

				int lineLen = 0;

				boolean wrapped = false;

				lineStart = stringStart;

				// A character that would overflow ends the line without being consumed, while a
				// newline is consumed and ends the line.
				while (stringStart < strLen) {

					character = str.charAt(stringStart);

					w = font.charWidth(character);

					lineLen += w;

					if (lineLen > wid) {
						wrapped = true;
						break;
					}

					stringStart++;

					if ('\n' == character) {
						break;
					}

				}

				if (wrapped) {

					// On overflow the line is cut back to its last space, if that space comes
					// after the first character, so the word moves whole to the next line;
					// otherwise the word is split at the width limit.
					int wordIndex = str.substring(lineStart, stringStart)
							.lastIndexOf(' ');

					if (wordIndex > 0 && stringStart > wordIndex + lineStart) {

						stringStart = lineStart + wordIndex;
					}

				}

				// Trimming removes the space or newline left at either end of the line.
				String tmpLine = str.substring(lineStart, stringStart).trim();

				text[currentIndex] = tmpLine;

				if (stringStart >= strLen) {

					currentIndex++;
					break;
				}

				currentIndex++;

			} // END WHILE

		}

		// The result is copied into an array of exactly the lines used; a null string yields an
		// empty array.
		String[] arrTrim = new String[currentIndex];

		System.arraycopy(text, 0, arrTrim, 0, currentIndex);

		return arrTrim;

	}

	/**
	 * Fetches the version file and the configuration, then parses the configuration into labels,
	 * entries and icons. On failure it shows the midlet's error and returns false, and the fields
	 * keep whatever values were already set.
	 */
	private boolean loadData() {

		boolean success = true;

		String CONFIG_FILE = midlet.getAppProperty("icc-sns-conf-file");

		// Only the configuration's bytes are kept, so resources has a single slot; the version
		// file is compared, not stored.
		String[] FILE2LOAD = { "version.txt", CONFIG_FILE };

		byte[][] resources = new byte[FILE2LOAD.length - 1][];

		// checkVersion returns the index of the last file it handled, and the loop continues after
		// that index. A cache hit returns 1, which ends the loop without a download, and -1 stops
		// the loop with an error.
		for (int i = 0; i < FILE2LOAD.length; i++) {

			if ((i = checkVersion(SatelliteMidlet.configUrl, "1".equals(midlet
					.getAppProperty("icc-cache")), i, FILE2LOAD, resources,
					"sLauncherList", false)) == -1) {

				SatelliteMidlet.showError(midlet);

				success = false;

				break;
			}

		}

		if (success) {

			DataInputStream dis = null;

			try {

				dis = new DataInputStream(new ByteArrayInputStream(
						resources[0]));

				// The leading byte and int are read and discarded.
				dis.readByte();
				dis.readInt();

				for (int i = 0; i < menuLabels.length; i++) {
					menuLabels[i] = dis.readUTF();
				}

				// The soft keys start as exit on the left and about on the right.
				softKeyLeft = menuLabels[4];
				softKeyRight = menuLabels[0];

				popupItems[0] = menuLabels[3];
				popupItems[1] = menuLabels[6];
				popupItems[2] = menuLabels[1];

				aboutText = dis.readUTF();

				// The count is stored as text, and a non-numeric value parses to 0, which gives an
				// empty list.
				itemCount = parseIntSafe(dis.readUTF());

				// every item holds four strings and an icon length
				if (itemCount < 0 || itemCount > dis.available() / 12) {
					throw new Exception("Invalid item count.");
				}

				// The check above allows for each entry needing at least 12 bytes: four 2-byte UTF
				// length prefixes plus a 4-byte icon length. For example, 600 remaining bytes
				// allow at most 50 entries.
				int cnt = itemCount * 4;

				entries = new String[cnt];

				for (int i = 0; i < cnt; i++) {

					entries[i] = dis.readUTF();
				}

				icons = new Image[itemCount];

				for (int i = 0; i < itemCount; i++) {
					int size = dis.readInt();
					// Each icon is a length-prefixed encoded image, and its length must fit within
					// the remaining bytes.
					if (size < 0 || size > dis.available()) {
						throw new Exception("Invalid icon size.");
					}
					byte[] data = new byte[size];
					dis.read(data);
					icons[i] = Image.createImage(data, 0, data.length);
				}

			} catch (Exception e) {
				e.printStackTrace();
				SatelliteMidlet.showError(midlet);
				success = false;
			} finally {
				try {
					dis.close();
				} catch (Exception ignored) {
				}
			}
		}

		if (success) {
			repaint();
		}

		return success;
	}

	/**
	 * 
	 * @param baseUrl
	 *            has web url to check
	 * @param rmsCache
	 *            has true if resources are cached in the record store
	 * @param resIndx
	 *            has index of the resource to load
	 * @param resFiles
	 *            has string array of files, filenames only without base url
	 * @param rec
	 *            has downloaded resources
	 * @param rs
	 *            has record store name to save or load from
	 * @param doNotSave
	 *            is not used
	 * @return index of the last handled resource, or -1 on failure
	 */
	private static int checkVersion(String baseUrl, boolean rmsCache,
			int resIndx, String[] resFiles, byte[][] rec, String rs,
			boolean doNotSave) {

		// Returns resIndx unless a step changes it: a cache hit returns the last index so the
		// caller stops, and any failure returns -1.
		int retVal = resIndx;

		DataInputStream dIn = null;

		StringBuffer urlVersion = new StringBuffer();

		boolean download = false;

		// With caching, record 1 holds the version text written with writeUTF, and records 2
		// onward hold the files after the version file, in order.
		if (rmsCache) {

			try {

				RecordStore recordStore = RecordStore.openRecordStore(rs, true);

				// Index 0 fetches the version file, reads it byte by byte as characters, and
				// decides whether the cache is current.
				if (resIndx == 0) {

					System.out.println("********* [" + baseUrl + resFiles[0]
							+ "] ***********");

					HttpConnection uCon = (HttpConnection) Connector
							.open(baseUrl + resFiles[0]);

					uCon.setRequestProperty("Connection", "keep-alive");

					if (200 == uCon.getResponseCode()) {

						dIn = uCon.openDataInputStream();
						int b;

						while (-1 != (b = dIn.read()))
							urlVersion.append((char) b);
					} else {

						retVal = -1;

					}

					System.out.println("ONLINE VERSION:"
							+ urlVersion.toString());

					uCon.close();

					if (null != dIn)
						dIn.close();

					// The cache is reused only when it has one record per file and its stored
					// version equals the online text. In that case records 2 onward are copied
					// into rec starting at slot 0.
					if (recordStore == null
							|| resFiles.length != recordStore.getNumRecords()) {
						download = true;
					} else {

						DataInputStream dis = new DataInputStream(
								new ByteArrayInputStream(recordStore
										.getRecord(1)));

						int numRecords = recordStore.getNumRecords();

						String localVersion = dis.readUTF();

						System.out.println("LOCAL VERSION:" + localVersion);

						if (!urlVersion.toString().equals(localVersion)
								|| numRecords != resFiles.length) {
							download = true;
						} else {

							for (int i = 2; i <= numRecords; i++)
								rec[i - 2] = recordStore.getRecord(i);
							retVal = resFiles.length - 1;
						}
						dis.close();
					}

					if (recordStore != null)
						recordStore.closeRecordStore();

				} else {

					// Later indexes download their file and append it to the store as the next
					// record.
					try {
						recordStore = downloadResource(recordStore, baseUrl,
								rmsCache, resIndx, resFiles, rec);
					} finally {
						recordStore.closeRecordStore();
					}
				}

				// A stale or missing cache is deleted and restarted with only the new version
				// record, so the following call for index 1 adds the configuration as record 2.
				if (download) {
					try {
						RecordStore.deleteRecordStore(rs);
					} catch (RecordStoreException ignored) {
					}

					recordStore = RecordStore.openRecordStore(rs, true);

					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					DataOutputStream dos = new DataOutputStream(bos);

					dos.writeUTF(urlVersion.toString());

					byte[] buf = bos.toByteArray();

					recordStore.addRecord(buf, 0, buf.length);
					recordStore.closeRecordStore();
					dos.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				retVal = -1;
			}

		} else {

			// Without caching, index 0 does nothing and each later file is simply downloaded.
			if (0 < resIndx) {
				try {
					downloadResource(null, baseUrl, rmsCache, resIndx,
							resFiles, rec);
				} catch (Exception e) {
					e.printStackTrace();
					retVal = -1;
				}
			}
		}

		return retVal;
	}

	/**
	 * Downloads baseUrl plus resFiles[resIndx] into rec[resIndx - 1] and, with caching, also adds
	 * the bytes as a new record. Any status other than 200 throws, which checkVersion turns into
	 * -1.
	 */
	private static RecordStore downloadResource(RecordStore recordStore,
			String baseUrl, boolean rmsCache, int resIndx, String[] resFiles,
			byte[][] rec) throws Exception {

		System.out.println("********* [" + baseUrl + resFiles[resIndx] + "] ***********");

		DataInputStream dIn = null;

		HttpConnection uCon = (HttpConnection) Connector.open(baseUrl
				+ resFiles[resIndx]);

		if (200 == uCon.getResponseCode()) {

			rec[resIndx - 1] = new byte[0];

			dIn = uCon.openDataInputStream();

			byte[] tmp;

			int len = 0;

			// Reads in chunks of up to 1024 bytes and copies the old bytes and the new chunk into
			// a fresh array each time; for example, reads of 1024, 1024 and 452 bytes give arrays
			// of 1024, 2048 and 2500 bytes.
			while (-1 != (len = dIn.read(tmp = new byte[1024]))) {

				byte[] old = rec[resIndx - 1];

				rec[resIndx - 1] = new byte[old.length + len];

				System.arraycopy(old, 0, rec[resIndx - 1], 0, old.length);

				System.arraycopy(tmp, 0, rec[resIndx - 1], old.length, len);

			}

			if (rmsCache) {

				recordStore.addRecord(rec[resIndx - 1], 0,
						rec[resIndx - 1].length);
			}

		} else {
			uCon.close();
			throw new Exception("Unable to download online resource.");
		}

		uCon.close();

		dIn.close();

		return recordStore;
	}

	/**
	 * Draws a small triangle arrow centred on x from stacked one-pixel-high rectangles, each 2i
	 * wide. With inv true the rows widen downward from y, pointing up; otherwise they narrow
	 * toward y + amount, pointing down.
	 */
	private static void drawBevel(int x, int y, int amount, boolean inv,
			Graphics graphics) {
		if (inv) {
			int i = 0;
			for (i = 0; i < amount; i++) {
				graphics.drawRect(x - i, y + i, i << 1, 1);
			}

		}

		else {

			for (int i = amount; --i >= 0;) {
				graphics.drawRect(x - i, y - i + amount, i << 1, 1);
			}

		}
	}

	/**
	 * Handle key events
	 * 
	 * @param keyCode
	 */
	public final void keyPressed(int keyCode) {
		try {

			// Keys are ignored until loading has ended and the list has been painted once, because
			// scrolling needs lastVisibleIndex from paint.
			if (loading || !painted) {
				return;
			}

			// Key code -6 sends the exit command and -7 the about toggle, both through
			// commandAction.
			if (keyCode == -6) {
				commandAction(new Command(menuLabels[4], Command.EXIT, 0),
						this);
			} else if (keyCode == -7) {
				commandAction(
						new Command(menuLabels[0], Command.ITEM, 0), this);
			}

			// map the 'n' and 'k' keys to negative key codes
			if (keyCode == 110) {
				keyCode = -2;
			} else if (keyCode == 107) {
				keyCode = -1;
			}

			// numeric keys have positive values.
			if (keyCode < 0) {
				// translated to game actions
				int action = getGameAction(keyCode);

				// Each game action acts on the options popup first, then on an open about or help
				// panel, then on the list.
				switch (action) {
				case Canvas.UP:
				case Canvas.LEFT: {
					// scroll up
					if (popupVisible) {
						if (popupIndex > 0) {
							popupIndex--;
						}
					} else {
						if (aboutVisible || helpVisible) {

							// Scrolling is clamped at 0.
							if (--textScroll < 0) {
								textScroll = 0;
								break;
							}

						} else {
							if (selectedIndex > 0) {

								selectedIndex--;

								// Moving above the first visible row shifts the window up by one
								// entry.
								if (selectedIndex < firstVisibleIndex) {

									firstVisibleIndex--;

									lastVisibleIndex--;
								}
							}
						}
					}
					break;

				}
				case Canvas.RIGHT:
				case Canvas.DOWN: {
					// scroll down
					if (popupVisible) {
						if (popupIndex < popupItems.length - 1) {
							popupIndex++;
						}
					} else {
						if (aboutVisible || helpVisible) {

							// Text scrolls only while the last paint found lines below.
							if (hasMoreText) {
								textScroll++;
								break;
							}
						} else {
							if (selectedIndex < itemCount - 1) {
								selectedIndex++;
								// Moving past the last visible row shifts the window down by one
								// entry.
								if (selectedIndex > lastVisibleIndex) {
									firstVisibleIndex++;
									lastVisibleIndex++;
								}
							}
						}
					}
					break;
				}

				case Canvas.FIRE: {
					// handle options menu

					if (popupVisible) {

						switch (popupIndex) {
						case 0:
							// Launching reads the entry's slots 0 and 2, then drops background,
							// entries and icons and returns without repainting.
							String appstoreId = entries[selectedIndex * 4 + 0];
							String siteUrl = entries[selectedIndex * 4 + 2];

							Image img = null;

							try {
								img = Image.createImage(
										icons[selectedIndex].getWidth(),
										icons[selectedIndex].getHeight());

								Graphics gr = img.getGraphics();

								gr
										.drawImage(
												icons[selectedIndex],
												-(icons[selectedIndex]
														.getWidth() * selectedIndex),
												0, Graphics.TOP
														| Graphics.LEFT);
							} catch (Exception igm) {

							}

							img = null;

							background = null;

							popupVisible = false;

							entries = null;

							icons = null;
							try {

								System.out.println(siteUrl);

								UrlLauncher urlLauncher = new UrlLauncher(
										midlet);

								// When the icc-debug property is "1", the site address is built
								// from slot 0 instead of slot 2.
								if ("1".equals(midlet
										.getAppProperty("icc-debug"))) {
									siteUrl = "http://www." + appstoreId
											+ ".com";
								}

								urlLauncher.launch(siteUrl);

							} catch (Exception ex) {
								ex.printStackTrace();
							}
							return;

						case 1:
							// Help
							helpVisible = true;
							// Opening help resets scrolling and shows label 2 as the right soft
							// key, whose press then closes the panel.
							textScroll = 0;
							softKeyRight = menuLabels[2];
							break;

						case 2:
							popupVisible = false;
							break;
						}

						// Help and close both end here, closing the popup and resetting its
						// highlight.
						popupVisible = false;
						popupIndex = 0;

					}

					else if (aboutVisible) {

						aboutVisible = false;
						softKeyRight = menuLabels[0];

					} else if (helpVisible) {
						helpVisible = false;
						softKeyRight = menuLabels[0];

					} else {
						// FIRE on the plain list opens the options popup.
						popupVisible = true;

					}

					break;
				}
				} // end switch

			}

			// Every handled key repaints, and all exceptions and errors are caught so they do not
			// leave the key handler.
			repaint();
		}

		catch (Exception e) {

		}

		catch (Error e) {
		}

	}

	/**
	 * Command listener method to handle menu at the bottom
	 * 
	 * @param command
	 * @param displayable
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// if exit is called, close the application
		if (command.getCommandType() == Command.EXIT) {
			// The EXIT command closes the application through the midlet.
			midlet.exit();

		} else if (command.getCommandType() == Command.ITEM) { // button toggles
			// The ITEM command toggles: an open panel closes, otherwise the about panel opens at
			// the top of its text.
			if (aboutVisible || helpVisible) {

				aboutVisible = false;
				helpVisible = false;
				softKeyRight = menuLabels[0];

			} else {
				if (!helpVisible) {

					aboutVisible = true;
					textScroll = 0;
					softKeyRight = menuLabels[2];

				}

			}
			repaint();
		}
	}

	/**
	 * Returns 0 for null or for any text Integer.parseInt rejects, such as "12a".
	 */
	private static int parseIntSafe(String number) {
		int val = 0;
		try {
			if (null == number)
				return 0;

			val = Integer.parseInt(number);

		} catch (Exception ignored) {
		}

		return val;
	}

	public final void sizeChanged(int width, int height) {
		// Size changes during loading are ignored; afterwards each change starts a thread running
		// run(), which takes the repositioning branch.
		if (loading) return;

		new Thread(this).start();

	}

	public final void run() {

		// The first pass loads the data on this thread and clears loading even if the load failed.
		// It then calls sizeChanged, which starts a second thread for the repositioning branch.
		if (loading) {
			try {
				loadData();
			} catch (Exception ignored) {
			} catch (Error ignored) {
			}
			loading = false;
			sizeChanged(getWidth(), getHeight());
			return;
		}

		try {

			try {
				// Short pause before reasserting full screen and reading the size.
				Thread.sleep(10);
			} catch (Exception ignored) {
			}

			setFullScreenMode(true);

			int width = getWidth(), height = getHeight();

			// Keeps the selection in view after a size change. At width 220 a selection past entry
			// 2 becomes the second row; otherwise a selection past entry 4 becomes the third row.
			// For example, selection 6 at any other width gives firstVisibleIndex 4.
			if (width == 220) {
				if (selectedIndex > 2) {
					firstVisibleIndex = selectedIndex - 1;
				}

			}

			else if (selectedIndex > 4) {
				firstVisibleIndex = selectedIndex - 2;
			}

			repaint();
			repaint();

		} catch (Exception ioe) {
		}

	}
}
