package unnamed;

import java.util.Vector;

/**
 * Data for one page. contents and relatedItems start empty, and the comment paging offset starts
 * at 0.
 */
public class MenuEntry {

  public String title;
  public String id;

  public Vector contents = new Vector(5);
  public Vector relatedItems = new Vector(6);

  public boolean hasAction5;
  public boolean hasAction3;

  public Vector extras;
	public boolean hasRelated = false;
	public boolean hasAction17 = false;
	public boolean hasAction16 = false;

  public int offset;

  public MenuEntry() {
    offset = 0;
  }
}
