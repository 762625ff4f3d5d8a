package unnamed;

import java.util.Vector;

/**
 * Listener for loaded content.
 */
public interface ContentListener {
	/**
	 * Receives loaded content one unit at a time, or as a Vector for addComments and addSavedNames.
	 */
	public void addMenu(MenuData menu);
	public void addPage(MenuEntry page);
	public void addResult(String code, String message);
	
	public void addAlert(String title, String text, int kind);
	
	public void setUserId(String uid);

    public void addAccount(AccountInfo account);
	public void setWelcome(String welcome);
	public void setToken(String token);
	
    public void addQuiz(Group quiz);
	
	public void addFauxCalls(ActionResponse calls);
	public void addComments(Vector comments);
	
	public void addSavedNames(Vector names);
	
	public void setMotd(String motd);
}
