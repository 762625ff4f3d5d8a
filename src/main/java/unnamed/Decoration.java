/*
 * Abstract border painter; borderWidth, default 1, sets the item's border inset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Decoration {
  public int borderWidth = 1;

  public abstract void paintDecoration(int x, int y, int width, int height, Graphics g);
}
