package unnamed;

import java.util.Vector;

/**
 * Data for one menu row. items and options start empty, and selectedIndex starts at 0.
 */
public class MenuEntry {

  public String title;
  public String subtitle;

  public Vector items = new Vector(5);
  public Vector options = new Vector(6);

  public boolean selected;
  public boolean enabled;

  public Vector extras;
	public boolean hidden = false;
	public boolean marked = false;
	public boolean locked = false;

  public int selectedIndex;

  public MenuEntry() {
    selectedIndex = 0;
  }
}
