package unnamed;

import java.util.Vector;

/**
 * A quiz reply: the question text, the verdict and one percent per answer. percents starts empty
 * with capacity 10.
 */
public class Group {
    public String text, reply;
	public Vector percents = new Vector(10);
}
