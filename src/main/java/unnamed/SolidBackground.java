/*
 * Fills a rectangle with one colour, taken from a ColorRef on first paint and kept after that,
 * with the reference then dropped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SolidBackground extends Background
{
	private int color;

	private ColorRef colorSource;
	private boolean resolved;

	public SolidBackground(ColorRef source)
	{
		colorSource = source;
		resolved = false;
	}

	public void paint(int x, int y, int w, int h, Graphics g)
	{
		if (!resolved)
		{
			color = colorSource.resolveColor();
			resolved = true;
			colorSource = null;
		}

		g.setColor(color);
		// The fill extends one pixel past w and h.
		g.fillRect(x, y, w+1, h+1);
	}

	public SolidBackground()
	{
		;
	}
}
