/*
 * Plain data holder with public fields; names starts as an empty vector, while credits and status
 * start as null.
 */
package unnamed;

import java.util.Vector;

/**
 * The user's faux calls: the call names, the credits left and the status.
 */
public class ActionResponse {
	public Vector names = new Vector();
	public String credits, status;
}
