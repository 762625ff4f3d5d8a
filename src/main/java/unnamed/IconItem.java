/*
 * Lays out and paints a text item with an optional image beside, above, below or behind the text.
 * measure reserves room for the icon, lets BaseItem measure the text in the space left, then
 * widens or heightens the content box and stores iconWidth, iconHeight and verticalOffset.
 * paintContent reads those fields to draw the icon and shift the text origin and clip, so measure
 * must run before painting. With no icon, both methods fall back to BaseItem.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconItem extends BaseItem {
	public Image icon;
	private int alignment = Graphics.LEFT;
    
	/**
	 * Set only by measure. iconWidth includes gapY for side icons, and iconHeight includes gapX
	 * for icons above or below.
	 */
	private int iconHeight, iconWidth, verticalOffset;
	
	
    public IconItem(String label, Image image, TextElement style) {
    	this(null, label, image, style);
	}
    
    
	public IconItem(String name, String text, Image image, TextElement style) {
		super(name, text, 1, style);
		if (image != null) {
			setIcon(image);
		}
	}
	
	
	public String getTypeName() {
		return "icon";
	}

	
	public void measure(int firstLineWidth, int lineWidth) {
		if (icon == null) {
			super.measure(firstLineWidth, lineWidth);
			return;
		}
		iconWidth = icon.getWidth();
		iconHeight = icon.getHeight();
		if ((alignment == Graphics.LEFT) || (alignment == Graphics.RIGHT)) {
			iconWidth += gapY;
			int newViewportWidth = firstLineWidth - iconWidth;
			super.measure(newViewportWidth, lineWidth - iconWidth);
			// A taller icon sets the row height, and bits 16 and 32 of flags place the text: both
			// or neither centre it, 32 alone puts it at the bottom, 16 alone at the top. Example:
			// an icon 30 high with text 20 high, centred, gives verticalOffset 5.
			if (iconHeight > contentHeight) {
				// Vertical adjustment of the text next to a taller icon.
				int vertAlign = flags & 48;
				if ((vertAlign == 48) || (vertAlign == 0)) {
					verticalOffset = (iconHeight - contentHeight) / 2; // Center.
				} else if (vertAlign == 32) {
					verticalOffset = iconHeight - contentHeight; // Bottom.
				} else {
					verticalOffset = 0;
				}
				contentHeight = iconHeight;
			} else {
				verticalOffset = 0;
			}
			// With fillWidth the text part spans the whole reduced viewport, which pushes a right
			// icon to the far edge.
			if (fillWidth && (alignment == Graphics.RIGHT)) {
				// Right aligned icons use the full width when filling.
				contentWidth = newViewportWidth;
			}
			contentWidth += iconWidth;
		} else {
			// Icon above or below the text.
			iconHeight += gapX;
			super.measure(firstLineWidth, lineWidth);
			contentHeight += iconHeight;
			if (iconWidth > contentWidth) {
				contentWidth = iconWidth;
			}
		}
	}
	
	
	public void paintContent(int x, int y, int clipX1, int clipX2, Graphics g) {
		if (icon != null) {
			if (alignment == Graphics.LEFT) {
				g.drawImage(icon, x, y, Graphics.LEFT | Graphics.TOP);
				// Text starts after the icon and its gap, and the clip shrinks by the same amount
				// so the text does not cover the icon.
				x += iconWidth;
				clipX1 += iconWidth;
				y += verticalOffset;
			} else if (alignment == Graphics.RIGHT) {
				g.drawImage(icon, x + contentWidth, y, Graphics.RIGHT | Graphics.TOP);
				clipX2 -= iconWidth;
				y += verticalOffset;
			} else if (alignment == Graphics.TOP) {
				int centerX = clipX1 + (clipX2 - clipX1) / 2; // Center content
				g.drawImage(icon, centerX, y, Graphics.HCENTER | Graphics.TOP);
				y += iconHeight;
			} else if (alignment == Graphics.BOTTOM) {
				int centerX = clipX1 + (clipX2 - clipX1) / 2; // Center content
				// Only the icon moves to the bottom edge; the text is still painted from y.
				int bottomY = y + contentHeight;
				g.drawImage(icon, centerX, bottomY, Graphics.HCENTER | Graphics.BOTTOM);
			} else { // Default: center the icon
				int centerX = clipX1 + (clipX2 - clipX1) / 2; // Center content
				int centerY = y + contentHeight / 2;
				g.drawImage(icon, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		super.paintContent(x, y, clipX1, clipX2, g);
	}

	
	public void applyStyle(TextElement style) {
		super.applyStyle(style);
	}
	
	
	public void setIcon(Image image) {
    	setIcon(image, null);
    }
	
	
    public void setIcon(Image image, TextElement style) {
    	if (style != null) {
	    	applyStyle(style);
    	}
    	// The new image's size only takes effect at the next measure, since paintContent uses the
    	// sizes cached there.
    	this.icon = image;
    	// Repaint if the layout is pending.
		if (needsLayout) {
			needsLayout = false;
			requestRepaint();
		}
    }
    
    
	public void setAlignment(int alignment) {
		this.alignment = alignment;
		needsLayout = false;
	}
}
