/*
 * Holds one menu entry's id, label, type, value, range and description lines, which StyledMenu
 * reads to size and draw the entry and changes when keys arrive. The type decides both valueText
 * and valueWidth, so a type other than 1 or 3 shows no value.
 */
import java.util.Vector;

/**
 * One entry of a StyledMenu, addressed by its id. Type 1 is a number within a range, type 3 a
 * choice of two shown as "ON" (value 0) and "OFF" (value 1); no type is a plain entry.
 */
public final class MenuItem {
	public int value;

	int id;
	String label;
	int type;
	int min, max;

	/** description lines drawn under the entry */
	Vector lines = new Vector();

	public MenuItem(int id, String label) {
		this.id = id;
		this.label = label;
	}

	public void setChoices(int type) {
		this.type = type;
	}

	/** Keeps the value already set, moved into the range. */
	public void setRange(int min, int max) {
		this.min = min;
		this.max = max;
		if (value < min) {
			value = min;
		}
		if (value > max) {
			value = max;
		}
	}

	public void addLine(String text) {
		lines.addElement(text);
	}

	/** The text shown after the label: the number, ON/OFF, or nothing for a plain entry. */
	String valueText() {
		if (type == 1) {
			return Integer.toString(value);
		}
		if (type == 3) {
			return value == 0 ? "ON" : "OFF";
		}
		return "";
	}

	/** The widest value text this entry can show, in characters. */
	int valueWidth() {
		if (type == 1) {
			// Counts the digits and minus sign of each bound: min -10 and max 5 give a width of 3.
			return Math.max(Integer.toString(min).length(), Integer.toString(max).length());
		}
		return type == 3 ? 3 : 0;
	}
}
