package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text input item. Numeric-only fields are edited in place with the digit keys. All other fields
 * open a full-screen TextBox that replaces the current screen until OK or cancel is chosen.
 */
public class TextFieldItem extends BaseItem implements CommandListener, CommandListener2 {
	// Removes the last character of the content.
	public static final Command DELETE_COMMAND = new Command("Delete", Command.CANCEL, 1);
	
	// Clears the content.
	public static final Command CLEAR_COMMAND = new Command("Clear", Command.ITEM, 2);
	
	
	private int m_maxChars;
	public String label;
	
	private boolean numericOnly;
	// True for the phone-number constraint, whose in-place editing also takes * and #.
	private boolean phoneNumber;
	
	// True when the password constraint is set; the displayed
	// text is then a masked version of the content.
	private boolean masked;
	// Real content of the text field when masking is enabled.
	private String maskedText;
	
	
	// Character used for painting the cursor.
	private char defaultCursorChar = '|';
	
	// The cursor states
	public boolean cursorOn;
	public char cursorChar = defaultCursorChar;
	public boolean blinkEnabled = true;
	
	// Bitmap text loaded for the cursor character.
	private BitmapText cursorItem,cursorItemAlias;
	private long lastBlinkTime;
	private int savedHeight, cursorWidth;
	
	private TextBox textBox;
	private CommandListener2 listener;
	
	// True when the field is uneditable.
	private boolean readOnly;
	private int constraints;


	public TextFieldItem(String label, String initial,
			int maxSize, int constraints, TextElement style) {
		// For masked fields, setString runs again with the initial text so that the real value
		// goes to maskedText and only asterisks are displayed.
		super(label, initial, 3, style);
		this.constraints = constraints;
		this.m_maxChars = maxSize;
		// Set label
		if (label != null) {
			this.label = label;
		} else {
			this.label = "Input"; // Default for the label
		}
		// Initial password (label) update
		if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
			this.masked = true;
			this.setString(initial);
		}
		// In-place digit editing applies only when the NUMERIC bits are set and the DECIMAL bits
		// are not.
		if (((constraints & TextField.NUMERIC) == TextField.NUMERIC)
				&& (constraints & TextField.DECIMAL) != TextField.DECIMAL) {
			this.numericOnly = true;
		}
		// The constraint part is one value, not bits: PHONENUMBER shares the NUMERIC bit above.
		this.phoneNumber = (constraints & TextField.CONSTRAINT_MASK) == TextField.PHONENUMBER;
		setConstraints(constraints);
	}
	
	
	/**
	 * A new box is built on every call. It opens with the real content, not the asterisks. A
	 * read-only box offers only OK.
	 */
	private void createTextBox() {
		String initial = masked ? maskedText : super.text;
		textBox = new TextBox(label, initial, m_maxChars, constraints);
		textBox.addCommand(ImageLoader.okCommand);
		if (!readOnly) {
			textBox.addCommand(ImageLoader.cancelCommand);
		}
		textBox.setCommandListener(this);
	}
	
	
	public String getText() {
		if (masked)
			return maskedText;
		if (super.text == null) {
			return ""; // Never returns null
		}
		return super.text;
	}


	/**
	 * The TextBox always receives the unmasked text. Masking writes one '*' per character, so
	 * "abc" is shown as "***". Null clears both the displayed text and the real text.
	 */
	public void setString(String text) {
		if (textBox != null) {
			textBox.setString(text);
		}
		// When masking is enabled, the displayed text is a masked version.
		// Substitute all text characters with *.
		if (masked) {
			maskedText = text;
			if (text != null) {
				int len = text.length();
				StringBuffer buffer = new StringBuffer(len);
				for (int i=0; i<len; i++) {
					buffer.append('*');
				}
				text = buffer.toString();
			}
		}
		setText(text);
	}
	
	
	/**
	 * This counts the displayed text. Masking keeps the length, so a masked field gives the same
	 * count as its real content.
	 */
	public int getLength() {
		if (super.text == null) {
			return 0;
		}
		return super.text.length();
	}
	
	
	public void setCaretIndex(int index) {
		// Ignored.
	}
	
	
	// Changes the constraints and view properties (read only, etc)
	// of the text field.
	public void setConstraints(int constraints) {
		this.constraints = constraints;
		this.readOnly = (constraints & TextField.UNEDITABLE) == TextField.UNEDITABLE;
		if (textBox != null) {
			textBox.setConstraints(constraints);
		}
		// Must unregister from command set first
		if (attached) {
			// The item is detached before its commands change, so the screen rebuilds its command
			// set from the new list on attach.
			getScreen().removeItemCommands(this);
		}
		// DELETE is removed first so it is never added twice.
		removeCommand(DELETE_COMMAND);
		if (!readOnly) {
			addCommand(DELETE_COMMAND);
		}
		commandListener = this;
		// Must register to command set again
		if (attached) {
			getScreen().addItemCommands(this);
		}
	}

	
	public void paintContent(int x, int y, int clipX1, int clipX2, Graphics g) {
		if (!attached || readOnly) {
			super.paintContent(x, y, clipX1, clipX2, g);
			return;
		}
		super.paintContent(x, y, clipX1, clipX2, g);
		// The cursor is drawn only while attached, editable and in the on phase of the blink.
		// cursorWidth is the measured text width, so the cursor sits 2 px to the right of the
		// text.
		if (cursorOn && attached) {
			if (super.text == null) {
				g.setFont(super.font);
				g.setColor(textColor);
			}
			if (savedHeight > 0) {
				// This moves the cursor to the last text line. For example, text 40 px high with a
				// 14 px font moves it down 26 px.
				y += savedHeight - super.font.getHeight();
			}
			if (centered) {
				int x2 = clipX1 + (clipX2 - clipX1) / 2; // Center
				x2 += cursorWidth / 2; // Move right half of the original content width
				// Little offset to avoid being painted on top of the text
				x2 += 2;
				g.drawChar(cursorChar, x2, y, Graphics.LEFT | Graphics.TOP);
			} else if (rightAligned) {
				g.drawChar(cursorChar, clipX2, y, Graphics.RIGHT | Graphics.TOP);
			} else {
				x += cursorWidth + 2;
				g.drawChar(cursorChar, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	public void measure(int firstLineWidth, int lineWidth) {
		super.measure(firstLineWidth, lineWidth);
		if (super.font == null) {
			super.font = Font.getDefaultFont();
		}
		// Store the measured content size
		cursorWidth = contentWidth;
		savedHeight = contentHeight;
		if (contentWidth < super.minContentWidth) {
			contentWidth = super.minContentWidth;
		}
		if (contentHeight < super.minHeight) {
			contentHeight = super.minHeight;
		} else {
			if (contentHeight < super.font.getHeight()) {
				contentHeight = super.font.getHeight();
				// savedHeight is raised only when the font height, not the style minimum, sets the
				// height.
				savedHeight = contentHeight;
			}
		}
	}

	
	public String getTypeName() {
		return "textfield";
	}
	
	
	public void applyStyle(TextElement element) {
		super.applyStyle(element);
		Integer value;
		// Style integers 27 and 28 override the minimum content width and height.
		value = element.getInteger(27);
		if (value != null) {
			super.minContentWidth = value.intValue();
		}
		value = element.getInteger(28);
		if (value != null) {
			super.minHeight = value.intValue();
		}
		if (super.bitmapFonts != null) {
			cursorItem = super.bitmapFonts.render("" + defaultCursorChar);
			cursorItemAlias = cursorItem;
		}
	}
	
	
	// Cursor tick handler. Manages the blinking of the cursor.
	public boolean tickCursor() {
		// The cursor flips at most once per 500 ms. True is returned only on a flip, so the
		// repaint loop redraws only then.
		if (!this.attached) {
			return false;
		}
		long currentTime = System.currentTimeMillis();
		if (!blinkEnabled || readOnly) {
			return false;
		}
		if (currentTime - lastBlinkTime > 500) {
			lastBlinkTime = currentTime;
			cursorOn = !cursorOn;
			return true;
		}
		return false;
	}
	
	
	public boolean keyPressed(int keyCode, int standardKey) {
		// Direction keys return false so that navigation handles them. The exception is a
		// direction that comes from digit 2, 4, 6 or 8, which must still type.
		if (standardKey == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
			return false;
		}
		if (standardKey == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
			return false;
		}
		if (standardKey == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
			return false;
		}
		if (standardKey == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
			return false;
		}
		// Fire from a key other than 5 executes the default command
		// through the listener.
		if (standardKey == Canvas.FIRE && keyCode != Canvas.KEY_NUM5
			&& this.defaultCommand != null
			   && this.commandListener != null) {
			this.commandListener.commandAction(defaultCommand, this);
			return true; // Handled here
		}
		
		// Read value of the focused text input field.
		String oldText = masked ? maskedText : super.text;
		
		if (numericOnly) {
			int length = super.text == null ? 0 : super.text.length();
			// A read-only field is never edited.
			if (readOnly) {
				return false;
			}
			// A digit, or * and # in a phone number, is appended up to m_maxChars. For example,
			// "12" followed by key 3 gives "123".
			if (length < m_maxChars && ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
					|| (phoneNumber && (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)))) {
				String newText = (oldText != null ? oldText : "") + ((char) keyCode);
				setString(newText);
				// The updated value must be painted on forms.
				if (getScreen() instanceof Form2) {
					focus();
				}
				return true;
			} else if (length > 0 && (keyCode == -8 || standardKey == Canvas.LEFT)) {
				String newText = oldText.substring(0, length - 1);
				setString(newText);
				// The updated value must be painted on forms.
				if (getScreen() instanceof Form2) {
					focus();
				}
				return true;
			} else {
				return false;
			}
		} else {
			// For other fields, only digits, key -8 or FIRE open the text box. Every other key is
			// passed on.
			if ((keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != -8 && standardKey != Canvas.FIRE) {
				return false;
			} else {
				showTextBox();
				return true;
			}
		}
	}
	
	
	private void showTextBox() {
		createTextBox(); // Creates a new one each call
		// Set the screen to return to before the text box is shown
		if (ImageLoader.currentScreen != null) {
			super.screen = ImageLoader.currentScreen;
		} else if (super.screen == null) {
			super.screen = getScreen();
		}
		ImageLoader.display.setCurrent(textBox);
	}
	
	
	/**
	 * Cancel leaves the item content unchanged. OK on an editable field copies the box text back.
	 * Both return to the recorded screen.
	 */
	public void commandAction(Command command, Displayable display) {
		if (command == ImageLoader.cancelCommand) {
			textBox.setString(super.text);
		} else if (!readOnly) {
			setString(textBox.getString());
			setCaretIndex(getLength());
			// The updated value must be painted on forms.
			if (screen instanceof Form2) {
				focus();
			}
		}
		ImageLoader.display.setCurrent(screen);
	}


	public void setListener(CommandListener2 commandListener2) {
		this.listener = commandListener2;
	}


	public void commandAction(Command command, BaseItem2 d) {
		// DELETE drops the last character of the real content, CLEAR sets null, and any other
		// command goes to the listener.
		if (command == DELETE_COMMAND) {
			if ((super.text != null) && (super.text.length() > 0)) {
				String text = getText();
				setString(text.substring(0, text.length() - 1));
			}
		} else if (command == CLEAR_COMMAND) {
			setString(null);
		} else if (listener != null) {
			listener.commandAction(command, d);
		}
	}
}
