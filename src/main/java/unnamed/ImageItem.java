/*
 * Item whose content is an image or, without one, a single line of alternative text in the style's
 * font and colour. measure sizes the content from whichever is present, and paintContent draws it
 * at the inner origin that render passes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem extends BaseItem2 {

  private int textColor;
  private Font font;
  private String text;
  private Image image;
  private int offsetY;
  /**
   * -1 means unset; any other value replaces the measured content height.
   */
  private int fixedHeight = -1;


  public ImageItem(String label, Image img, int layout, String altText) {
    this(label, img, layout, altText, 0, null);
  }

  public ImageItem(String label, Image img, int layout, String altText, TextElement style) {
    this(label, img, layout, altText, 0, style);
  }

  public ImageItem(String label, Image img, int layout, String altText, int layoutMode, TextElement style) {
    super(label, layout, layoutMode, style);
    image = img;
    text = altText;
  }

  public void paintContent(int x, int y, int w, int h, Graphics g) {
    if (image != null) {
      y += offsetY;

      // Items without fillWidth draw at the inner origin, which render has already moved for
      // alignment.
      if (fillWidth) {
        if (centered) {
          // The image's centre sits midway between x and the right edge w.
          g.drawImage(image, x + (w - x)/2, y, Graphics.TOP | Graphics.HCENTER);
        } else if (rightAligned) {
          // The image's right side lands on w.
          g.drawImage(image, w, y, Graphics.TOP | Graphics.RIGHT);
        } else {
          g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
      } else {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      }
    } else if (text != null) {
      g.setColor(textColor);
      g.setFont(font);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void measure(int firstLineWidth, int lineWidth) {
    if (image != null) {
      contentHeight = image.getHeight();
      contentWidth = image.getWidth();

    } else if (text != null) {
      // A style without a font leaves the platform default in use.
      if (font == null) {
        font = Font.getDefaultFont();
      }

      contentHeight = font.getHeight();
      contentWidth = font.stringWidth(text);
    } else {
      contentHeight = 0;
      contentWidth = 0;
    }

    if (fixedHeight != -1) {
      contentHeight = fixedHeight;
    }
  }

  public String getTypeName() {
    return "img";
  }

  /**
   * Font and colour for alternative text come from each style applied.
   */
  public void applyStyle(TextElement style) {
    super.applyStyle(style);
    textColor = style.getColor();
    font = style.font;
  }
}
