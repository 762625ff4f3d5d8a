/*
 * Holds one menu's id, title, parent category and item list.
 */
package unnamed;

import java.util.Vector;

/**
 * One menu: items holds ItemData, and category is the id of the parent menu.
 */
public class MenuData {
	public String id, title, category;
	public Vector items = new Vector();
}
