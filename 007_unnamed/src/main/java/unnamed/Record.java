package unnamed;

import java.util.Vector;

/**
 * Plain data holder. children starts empty, while items starts null.
 */
public class Record {
	public String label;
	public String value;
	public String source;
	public String target;
	public String summary;
	public String category;
	public Vector children = new Vector();
	public Vector items;
}
