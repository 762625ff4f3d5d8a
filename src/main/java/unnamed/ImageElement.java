/*
 * Paints an optional solid colour fill, then an image loaded lazily from a path and placed by
 * Graphics anchor flags plus a fixed offset. The image is fetched on the first paint and cached.
 * release clears the cache so the next paint loads it again.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageElement extends Background
{
	private transient Image image;
	private int bgColor;
	private boolean imageLoaded;
	private String imagePath;
	private int align;
	private boolean centered;
	private int offsetX;
	private int offsetY;
	
	public ImageElement(int color, String path, int align, int offsetX, int offsetY)
	{
		this.bgColor = color;
		this.imagePath = path;
		this.align = align;
		this.offsetX = offsetX;
		this.offsetY = offsetY;

		// Only the exact HCENTER|VCENTER pair takes the centred shortcut; other flag combinations
		// go through the anchor adjustment in paint.
		this.centered = (align == (Graphics.HCENTER | Graphics.VCENTER));
	}
	
	public ImageElement()
	{
	}

	public void paint(int x, int y, int width, int height, Graphics g)
	{
		if (!this.imageLoaded)
		{
			try
			{
				this.image = ImageLoader.load(this.imagePath, this, false);
			}
			catch (IOException ex)
			{
			}
			// Set even when loading failed, so a missing image is not retried on every paint.
			this.imageLoaded = true;
		}
		// -1 means no background; the fill is one pixel wider and taller than the box.
		if (this.bgColor != -1)
		{
			g.setColor(this.bgColor);
            g.fillRect(x, y, width + 1, height + 1);
		}
		x += this.offsetX;
        y += this.offsetY;
		if (this.image != null)
		{
			if (this.centered)
			{
                int cx = x + width / 2;
                int cy = y + height / 2;
                // With width 100 and offsetX 0, the image centre lands at x + 50.
                g.drawImage(this.image, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
			}
			else
			{
				// move the anchor point to match the alignment flags
				if ((this.align & Graphics.HCENTER) == Graphics.HCENTER)
				{
					x += width / 2;
				}
                else if ((this.align & Graphics.RIGHT) == Graphics.RIGHT)
                {
                    x += width;
                }
                if ((this.align & Graphics.VCENTER) == Graphics.VCENTER)
                {
                    y += height / 2;
                }
                else if ((this.align & Graphics.BOTTOM) == Graphics.BOTTOM)
                {
                    y += height;
                }
				g.drawImage(this.image, x, y, this.align);
			}
		}
	}
	
	public void release()
	{
        if (this.imagePath != null)
		{
			this.imageLoaded = false;
			this.image = null;
		}
	}

}
