package unnamed;

import java.util.Vector;

/**
 * Named group with a url. entries starts empty with capacity 10.
 */
public class Group {
    public String name, url;
	public Vector entries = new Vector(10);
}
