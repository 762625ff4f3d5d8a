package unnamed;

import java.util.Vector;

/**
 * One content of a page. actions starts empty, while answers starts null.
 */
public class Record {
	public String id;
	public String title;
	public String text;
	public String url;
	public String rating;
	public String type;
	public Vector actions = new Vector();
	public Vector answers;
}
