/*
 * Plain data holder for one account; every field is public and is filled in by other code.
 */
package unnamed;

import java.util.Vector;

/**
 * The user's account. snames stays null until a saved name arrives; calls holds StringQuadB.
 */
public class AccountInfo {
	public String id, userName, accountType, credits, billingDate, phoneNumber, fauxCalls, timeZone;
	public Vector snames;
	public Vector calls = new Vector();
}
