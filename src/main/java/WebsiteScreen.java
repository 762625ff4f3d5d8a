import javax.microedition.lcdui.Graphics;

public final class WebsiteScreen extends BaseScreen {
	public StyledMenu visitMenu;
	public int charsPerLine = 16;

	public final void enter(Object paramObject) {
		// getAppProperty returns null for an undefined property, and then enter throws.
		String str1 = bluelava.instance.getAppProperty("BLW-VisitWebsiteURL");
		str1 = str1.toUpperCase();
		// The first character of the value is dropped.
		String str2 = str1.substring(1);

		visitMenu = new StyledMenu("basic", "VISIT US AT");
		int i = 0;
		// Split the address into menu rows of at most charsPerLine characters
		while (str2.length() > 0) {
			if (str2.length() >= charsPerLine) {
				// A 40-character address becomes rows of 16, 16 and 8.
				visitMenu.add(new MenuItem(i, str2.substring(0, charsPerLine)));
				str2 = str2.substring(charsPerLine);
			} else {
				visitMenu.add(new MenuItem(i, str2));
				str2 = "";
			}
			i++;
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
		// Any key leaves the screen.
		bluelava.goBack();

		return true;
	}
}
