package unnamed;

import java.util.Vector;

/**
 * Listener for loaded content.
 */
public interface ContentListener {
	/**
	 * Receives loaded content one unit at a time, or as a Vector for addAll and replaceAll.
	 */
	public void addGroup(MenuData mdata);
	public void addEntry(MenuEntry mentry);
	public void addPair(String name, String value);
	
	public void addTypedPair(String name, String value, int routing);
	
	public void removeKey(String name);

    public void addFilter(AccountInfo setting);
	public void selectName(String name);
	public void deleteName(String name);
	
    public void addSection(Group section);
	
	public void addRow(ActionResponse data);
	public void addAll(Vector data);
	
	public void replaceAll(Vector data);
	
	public void clearName(String name);
}
