/*
 * Draws a horizontal strip of network icons, one per configured provider, with a header, a caption
 * above the icons and the selected network's label beneath them. The left/right style keys move
 * the selection. The constructor switches AppConfig to each network in turn to load that network's
 * icon and label, then restores the original network and selects its index. paint recomputes the
 * public layout fields from the screen size and the first icon's size on every call, so those
 * fields are current only after a paint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconChooserItem extends FormItem {
  private Image[] images = null;
  private String[] labels = null;
  private String headerText, bottomTitle;
  private int count;

  // top row dimensions
  public int itemWidth, itemHeight, stripWidth, maxIndex, slotWidth;
  public int leftOffset, gap;
  /**
   * -1 means no icon is highlighted; the constructor or handleKey sets a real index.
   */
  public int selectedIndex = -1;
  private Font font;
  private int textColor, frameThickness, highlightColor;

  public IconChooserItem(FormScreen screen, Font font, int highlightColor, int textColor,
      int frameThickness) {
    super(screen);

    this.focusable = true;

    // manage params
    this.font = font;
    this.highlightColor = highlightColor;
    this.textColor = textColor;
    this.frameThickness = frameThickness;

    // Both arrays are sized to the provider count so that index i lines up with
    // AppConfig.networkNames[i].
    this.count = AppConfig.getImProviderCount();
    this.images = new Image[this.count];
    this.labels = new String[this.count];

    // loads images and names, if necessary
    if (StringUtil.isEmpty(this.labels[0])) {
      // switches to each network in turn to load its image and label
      final String currentSetting = AppConfig.getSetting((short) 0);
      int i = 0;
      for (i = 0; i < this.count; ++i) {
        // The same image and string keys are read for every network, so the per-network values
        // depend on switching the network before each load.
        AppConfig.changeNetwork(AppConfig.networkNames[i]);
        this.images[i] = StringUtil.loadImage(0xB00);
        this.labels[i] = Strings.get(0x445);
      }

      // restore network
      AppConfig.changeNetwork(currentSetting);

      // update selection index
      this.selectedIndex = AppConfig.indexOfNetwork(currentSetting);
    }

    this.bottomTitle = Strings.get(86);
    this.headerText = Strings.get(84);
    // sets general sizes
    this.itemWidth = this.images[0].getWidth();
    this.itemHeight = this.images[0].getHeight();

    StringUtil.loadImage(67584);
    AppConfig.getInstance();
    AppConfig.getIntSetting((short) 106);
    AppConfig.getInstance();
    AppConfig.getIntSetting((short) 106);
  }

  public final void paint(final Graphics gr, final boolean fullView, final boolean isLast) {
    int x, titleOffset, y;
    gr.setColor(this.textColor);
    gr.setFont(this.font);
    int 
    textHeight = this.font.getHeight();

    // header text spacing
    final int 
        screenHeight = AppContext.screenHeight, 
        screenWidth = AppContext.screenWidth, next, h = screenHeight / 2;

    // Throughout paint, screenHeight drives horizontal positions and screenWidth vertical ones, so
    // h is the horizontal centre.
    if (!AppContext.openFormFactor) {
      titleOffset = screenWidth / 8; // vertical padding = 1/8
      gr.drawString(this.headerText, h, titleOffset, Graphics.HCENTER | Graphics.TOP);
      // next is the top of the icon row, and the underline sits midway between the header and a
      // point 1.25 text heights above that row. With screenWidth 240, icon height 40 and text
      // height 16: next = 100, titleOffset = 30, underline y = 30 + (100 - 20 - 30) / 2 = 55.
      next = screenWidth / 2 - this.itemHeight / 2;
      // draw underline
      gr.fillRect(x = screenHeight / 10, titleOffset + (next - textHeight * 5 / 4 - titleOffset) / 2,
          screenHeight - 2 * x, 2);

    } else {

      titleOffset = screenWidth / 14; // vertical padding = 1/14
      gr.drawString(this.headerText, h, titleOffset, Graphics.HCENTER | Graphics.TOP);
      next = screenWidth / 2 - this.itemHeight / 2;
      // draw underline
      gr.fillRect(x = screenHeight / 10, titleOffset + 2 + (next - textHeight * 5 / 4 - titleOffset) / 2,
          screenHeight - 2 * x, 2);
    }

    titleOffset = screenWidth / 2 - this.itemHeight / 2; // top of images
    y = titleOffset + this.itemHeight + (textHeight * 4) / 5; // network name
    // The free space is split into count + 2 slots: one gap between each pair of icons and one and
    // a half at each side. With screenHeight 320 and 3 icons 40 wide: stripWidth = 200, slotWidth
    // = 40, leftOffset = 60, and the icons start at x 60, 140 and 220.
    this.maxIndex = this.count - 1;
    // top row
    this.stripWidth = screenHeight - this.count * this.itemWidth;
    // padding
    this.slotWidth = this.stripWidth / (this.maxIndex + 3);
    // Integer division can leave up to count + 1 pixels of stripWidth unused; adding half of that
    // remainder keeps the row centred.
    this.leftOffset = 3 * slotWidth / 2;
    // center in available space
    this.leftOffset += (this.stripWidth - (this.maxIndex + 3) * this.slotWidth) / 2;
    // gap between images
    this.gap = this.slotWidth;
    // paints bottom title
    if (AppContext.openFormFactor) {
      gr.drawString(this.bottomTitle, h, titleOffset - (textHeight * 5) / 4 + 5, Graphics.HCENTER | Graphics.BOTTOM);
    } else {
      gr.drawString(this.bottomTitle, h, titleOffset - (textHeight * 5) / 4, Graphics.HCENTER | Graphics.BOTTOM);
    }
    // labels use their own font
    final Font prev = gr.getFont();
    // The label font is only held in this.font while labels are drawn; the previous font is put
    // back at the end, so this.font is the same before and after paint.
    this.font = StringUtil.getLabelFont();
    gr.setFont(this.font);

    for (int i = 0; i < count; ++i) {
      // positions the image
      x = this.leftOffset + i  * (this.itemWidth + this.gap);

      // paints the image
      gr.drawImage(this.images[i], x, titleOffset, Graphics.TOP | Graphics.LEFT);
      // Only the selected icon gets its label and frame; highlightColor stays set for the rest of
      // the loop and is replaced by the setColor at the top of the next paint.
      if (this.selectedIndex == i) {
        gr.drawString(this.labels[i], h, y, Graphics.HCENTER | Graphics.TOP);
        // focus frame
        gr.setColor(this.highlightColor);
        if (fullView) {
          drawFrame(gr, x, titleOffset, this.itemWidth, this.itemHeight, this.frameThickness);
        }
      }
    }

    // restore the previous font
    this.font = prev;
    gr.setFont(this.font);
  }

  public final void drawFrame(Graphics graphics, int x, int y, int width, int heightWithOffsets, int frameThickness) {
    // Draws frameThickness nested rectangles, each one pixel further out, all outside the icon.
    // With thickness 2 around an icon at (60,100) they start at (59,99) and (58,98). The -1 allows
    // for drawRect covering width + 1 pixels.
    for (int i = 1; i <= frameThickness; ++i) {
      graphics.drawRect(x - i, y - i, width + (i * 2) - 1, heightWithOffsets + (i * 2) - 1);
    }
  }

  public final void setFocus(final boolean focused) {
  }

  public final int getPreferredWidth() {
    return -1;
  }

  public final int getPreferredHeight() {
    return -1;
  }

  public final int getMinContentWidth() {
    return itemWidth;
  }

  public final int getMinContentHeight() {
    return this.itemHeight;
  }
  
  /**
   * Handles -2 and -4 as forward and -1 and -3 as back, each wrapping: forward from the last of 3
   * items gives 0, and back from -1 (no selection) lands on the last item.
   */
  public final boolean handleKey(int keyCode) {

    switch (keyCode) {
    case (-4):
    case (-2): {// next, wrapping to the first
      ++selectedIndex;
      selectedIndex = selectedIndex >= count ? 0 : selectedIndex;
      break;
    }
    case (-3):
    case (-1):{// previous, wrapping to the last
      --selectedIndex;
      selectedIndex = selectedIndex >= 0 ? selectedIndex:count-1;
      break;
    }
    default:
      // Other keys return false and cause no repaint; handled keys repaint through commandList and
      // return true.
      return false;
    }
    this.commandList.repaint();
    return true;
  }
}
