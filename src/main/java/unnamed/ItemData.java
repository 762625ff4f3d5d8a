/*
 * Plain holder for one menu item's id, title and type strings.
 */
package unnamed;

public class ItemData
{
	public String itemId;
	public String itemTitle;
	public String itemType;

	public ItemData()
	{
	}
}
