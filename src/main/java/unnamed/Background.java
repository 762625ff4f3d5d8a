/*
 * Abstract backdrop painter for a rectangle; non-interactive by default, and release does nothing
 * unless overridden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Background
{
	public int borderWidth = 0;
	
	public boolean isInteractive()
	{
		return false;
	}
	
	public void release()
	{
	}
	
	public abstract void paint(int x, int y, int width, int height, Graphics g);
}
