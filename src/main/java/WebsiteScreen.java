/*
 * Builds a menu titled "VISIT US AT" from the application property BLW-VisitWebsiteURL. The value
 * is upper-cased, its first character is dropped, and the rest is split into rows; any key returns
 * to the previous screen.
 */
import javax.microedition.lcdui.Graphics;

public final class WebsiteScreen extends BaseScreen {
	public StyledMenu visitMenu;
	public int charsPerLine = 16;

	public final void enter(Object paramObject) {
		String address = bluelava.instance.getAppProperty("BLW-VisitWebsiteURL");
		address = address.toUpperCase();
		String rest = address.substring(1);

		visitMenu = new StyledMenu("basic", "VISIT US AT");
		int row = 0;
		// Split the address into menu rows of at most charsPerLine characters
		while (rest.length() > 0) {
			if (rest.length() >= charsPerLine) {
				visitMenu.add(new MenuItem(row, rest.substring(0, charsPerLine)));
				rest = rest.substring(charsPerLine);
			} else {
				visitMenu.add(new MenuItem(row, rest));
				rest = "";
			}
			row++;
		}

		visitMenu.layout();
	}

	public final void exit() {
		visitMenu = null;
	}

	public final void paint(Graphics paramGraphics, boolean paramBoolean) {
		visitMenu.paint(paramGraphics);
	}

	public final boolean keyPressed(int paramInt) {
		bluelava.goBack();

		return true;
	}
}
