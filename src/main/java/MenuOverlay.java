/*
 * Builds and draws a centred menu of text rows, with an optional title row and a scroll bar once
 * the rows are taller than the screen, plus a full-screen option mode that lists labels from a
 * two-element array. The constructor lays the rows out and highlights the first one. moveSelection
 * and selectItem move and restyle the highlight, and addChoices attaches cycling value labels to a
 * row, which cycleChoice, setChoice and getChoice then use. When a title is present it sits at
 * index 0, so public row numbers are shifted by titleOffset throughout, and paint with a null
 * Graphics only updates the layout.
 */
import javax.microedition.lcdui.Graphics;

public class MenuOverlay
{
  /**
   * Row text boxes, where row r is stored at r + titleOffset; in option mode this holds only the
   * title box, or null when there is no title.
   */
  private TextBox[] items;
  private TextBox scrollTrack;
  /**
   * Thumb position and length in pixels, recomputed whenever paint rebuilds the scrolled layout.
   */
  private int thumbY, thumbHeight;
  /**
   * selectedIndex indexes items and so counts the title row. itemCount includes the title in list
   * mode, but in option mode it is the number of labels.
   */
  private int itemAlignment, titleOffset, selectedIndex, originX, originY, menuWidth, menuHeight, itemCount;
  /**
   * Clearing navigable blocks moveSelection and cycleChoice; needsLayout asks paint to rebuild the
   * scrolled layout.
   */
  private boolean navigable, optionMode, needsLayout;
  /**
   * For each item index, the current position within that row's choice list; in option mode a
   * nonzero entry draws that line centred instead of left-aligned.
   */
  private int[] selectedChoices;
  /**
   * Maps each row's choice positions to indices in the shared choiceLabels pool, which all rows
   * append to.
   */
  private int[][] choiceIndices;
  private String[] choiceLabels;
  private String title;
  private TextBox frame;

  public MenuOverlay(String title, String[] items, int[] itemImages, int itemAlignment)
  {
    this.navigable = true;
    this.optionMode = false;
    this.needsLayout = true;
    this.itemAlignment = itemAlignment;
    this.title = title;
    // A null items array leaves itemCount at 0 and no rows allocated.
    if (items == null)
    {
      return;
    }
    try
    {
      if (title != null)
      {
        this.titleOffset = 1;
        this.itemCount = items.length + 1;
        this.items = new TextBox[this.itemCount];
        this.items[0] = new TextBox(title, 1, 1, 3, -1, -1, -1, -1, true);
      }
      else
      {
        this.titleOffset = 0;
        this.itemCount = items.length;
        this.items = new TextBox[this.itemCount];
      }
      // All rows share one pitch, equal to the tallest item plus 6 pixels; items 12 and 14 pixels
      // tall give a pitch of 20.
      int rowPitch = 0;
      this.menuHeight = (this.menuWidth = 0);
      for (int i = 0; i < items.length; i++)
      {
        this.items[(i + this.titleOffset)] = new TextBox(items[i], 0, 2, itemAlignment, -1, -1, -1, -1, true);
        if ((itemImages != null) && (i < itemImages.length) && (itemImages[i] >= 0)) {
          this.items[(i + this.titleOffset)].setIcon(itemImages[i]);
        }
        if (this.menuWidth < this.items[(i + this.titleOffset)].width) {
          this.menuWidth = this.items[(i + this.titleOffset)].width;
        }
        if (rowPitch < this.items[(i + this.titleOffset)].height + 6) {
          rowPitch = this.items[(i + this.titleOffset)].height + 6;
        }
      }
      if ((this.titleOffset > 0) && (this.menuWidth < this.items[0].width)) {
        this.menuWidth = this.items[0].width;
      }
      // The width is capped at the screen width, 220 when wideScreen and 176 otherwise; a 120-wide
      // menu on a 176 screen then starts at x 28.
      if (this.menuWidth > (SystemData.wideScreen ? 220 : 176)) {
        this.menuWidth = (SystemData.wideScreen ? 220 : 176);
      }
      this.originX = (((SystemData.wideScreen ? 220 : 176) - this.menuWidth) / 2);
      // Every row, the title included, is counted at the common pitch minus the trailing gap, so 4
      // rows at pitch 20 give 74, centred on a 210-tall screen at y 68.
      this.menuHeight = (this.items.length * rowPitch - 6);
      this.originY = (((SystemData.wideScreen ? 166 : 210) - this.menuHeight) / 2);
      int yPos = this.originY;
      for (int i = 0; i < this.itemCount; i++)
      {
        this.items[i].setBounds(this.originX, yPos, this.menuWidth, rowPitch - 6);
        yPos += this.items[i].height + 6;
      }
      // This also calls paint(null), which relays the rows out before the frame exists.
      selectItem(0);
      
      // Background box behind the rows; paint sizes it on every call.
      this.frame = new TextBox("", 0, 4, 20, -1, -1, -1, -1, false);
    }
    catch (Exception e) {}
  }
  
  public int getOriginY()
  {
    return this.originY;
  }
  
  /**
   * options[0] must be a String[] of lines and options[1] an int[] or null; any other type throws,
   * the exception is swallowed, and the fields reset above stay reset.
   */
  public void openOptions(String title, Object[] options)
  {
    if (options == null) {
      return;
    }
    try
    {
      this.items = null;
      this.choiceIndices = null;
      this.navigable = true;
      this.optionMode = true;
      this.originX = (this.originY = 0);
      this.menuWidth = (SystemData.wideScreen ? 220 : 176);
      this.menuHeight = (SystemData.wideScreen ? 166 : 210);
      if (title != null)
      {
        this.items = new TextBox[] { new TextBox(title, 1, 1, 17, -1, -1, -1, -1, true) };
        
        this.items[0].setBounds(-1, 4, -1, this.items[0].height);
        // Lines start 9 pixels below the title, and the usable height shrinks by the same amount.
        this.originY += this.items[0].height + 8 + 1;
        this.menuHeight -= this.originY;
      }
      this.choiceLabels = ((String[])options[0]);
      this.selectedChoices = ((int[])options[1]);
      this.itemCount = this.choiceLabels.length;
      // When every line fits at one line height each, scrolling is turned off; with a 210-tall
      // area and 15-pixel lines, that is up to 14 lines.
      if (this.menuHeight > (GameFont.getLineHeight(-3) + 0) * this.itemCount) {
        this.navigable = false;
      }
      this.selectedIndex = 0;
      this.titleOffset = 0;
    }
    catch (Exception e) {}
  }
  
  /**
   * Takes a public row number and ignores it if out of range. In option mode only the index moves;
   * otherwise the chosen row gets style 3, the others style 2, and paint(null) relays the rows
   * out.
   */
  public void selectItem(int index)
  {
    try
    {
      if ((index < 0) || (index >= this.itemCount - this.titleOffset)) {
        return;
      }
      this.selectedIndex = (index + this.titleOffset);
      if (this.optionMode) {
        return;
      }
      for (int i = this.titleOffset; i < this.itemCount; i++) {
        if (i == this.selectedIndex) {
          this.items[i].setStyle(3);
        } else {
          this.items[i].setStyle(2);
        }
      }
      this.needsLayout = true;
      paint(null);
    }
    catch (Exception e) {}
  }
  
  public int getSelectedRow()
  {
    return this.selectedIndex - this.titleOffset;
  }
  
  /**
   * In option mode selectedIndex is the first visible line, clamped between 0 and itemCount minus
   * the lines that fit. In list mode it wraps: with a title and 5 items (itemCount 6), +1 from
   * index 5 gives 6, minus 5 gives 1, the first item.
   */
  public void moveSelection(int delta)
  {
    try
    {
      if (!this.navigable) {
        return;
      }
      if ((this.optionMode) && (((delta > 0) && (this.selectedIndex >= this.itemCount - this.menuHeight / (GameFont.getLineHeight(-3) + 0))) || ((delta < 0) && (this.selectedIndex <= 0)))) {
        return;
      }
      this.selectedIndex += delta;
      if ((delta > 0) && (this.selectedIndex > this.itemCount - 1)) {
        this.selectedIndex -= this.itemCount - this.titleOffset;
      }
      if ((delta < 0) && (this.selectedIndex < this.titleOffset)) {
        this.selectedIndex += this.itemCount - this.titleOffset;
      }
      selectItem(this.selectedIndex - this.titleOffset);
      this.needsLayout = true;
    }
    catch (Exception e) {}
  }
  
  /**
   * Ignored unless addChoices gave the row a list and choiceIndex lies within it; the row text
   * then becomes the chosen label.
   */
  public void setChoice(int row, int choiceIndex)
  {
    try
    {
      if (this.optionMode) {
        return;
      }
      int index = row + this.titleOffset;
      if ((index < this.titleOffset) || (index >= this.itemCount) || (this.choiceIndices == null) || (this.choiceIndices[index] == null) || (choiceIndex < 0) || (choiceIndex >= this.choiceIndices[index].length)) {
        return;
      }
      this.selectedChoices[index] = choiceIndex;
      this.items[index].setText(this.choiceLabels[this.choiceIndices[index][this.selectedChoices[index]]]);
    }
    catch (Exception e) {}
  }
  
  /**
   * Returns 0 for position 0, for rows without choices and in option mode alike.
   */
  public int getChoice(int row)
  {
    if (this.optionMode) {
      return 0;
    }
    int index = row + this.titleOffset;
    if ((this.choiceIndices == null) || (index < 0) || (index >= this.choiceIndices.length) || (this.choiceIndices[index] == null)) {
      return 0;
    }
    return this.selectedChoices[index];
  }
  
  /**
   * Acts on the highlighted row and wraps: with 3 choices, +1 from position 2 gives 0, and -1 from
   * 0 gives 2.
   */
  public void cycleChoice(int delta)
  {
    try
    {
      if ((this.choiceIndices == null) || (this.choiceIndices[this.selectedIndex] == null) || (!this.navigable) || (this.optionMode)) {
        return;
      }
      this.selectedChoices[this.selectedIndex] += delta;
      if ((delta > 0) && (this.selectedChoices[this.selectedIndex] > this.choiceIndices[this.selectedIndex].length - 1)) {
        this.selectedChoices[this.selectedIndex] -= this.choiceIndices[this.selectedIndex].length;
      }
      if ((delta < 0) && (this.selectedChoices[this.selectedIndex] < 0)) {
        this.selectedChoices[this.selectedIndex] += this.choiceIndices[this.selectedIndex].length;
      }
      this.items[this.selectedIndex].setText(this.choiceLabels[this.choiceIndices[this.selectedIndex][this.selectedChoices[this.selectedIndex]]]);
    }
    catch (Exception e) {}
  }
  
  /**
   * Appends the labels to the shared pool and records their pool positions for this row; an
   * out-of-range defaultIndex falls back to 0.
   */
  public void addChoices(int row, String[] choiceLabels, int defaultIndex)
  {
    try
    {
      if (this.optionMode) {
        return;
      }
      int index = row + this.titleOffset;
      if ((index < this.titleOffset) || (index > this.itemCount - 1) || (choiceLabels == null)) {
        return;
      }
      if ((defaultIndex < 0) || (defaultIndex >= choiceLabels.length)) {
        defaultIndex = 0;
      }
      int offset = 0;
      // The first call sizes the per-row arrays for all rows. Later calls grow only the pool, so
      // with 3 labels already stored, 2 new ones take pool indices 3 and 4.
      if (this.selectedChoices == null)
      {
        this.selectedChoices = new int[this.itemCount];
        this.choiceIndices = new int[this.itemCount][];
        this.choiceLabels = new String[choiceLabels.length];
      }
      else
      {
        offset = this.choiceLabels.length;
        String[] oldLabels = this.choiceLabels;
        this.choiceLabels = new String[offset + choiceLabels.length];
        System.arraycopy(oldLabels, 0, this.choiceLabels, 0, offset);
      }
      System.arraycopy(choiceLabels, 0, this.choiceLabels, offset, choiceLabels.length);
      this.choiceIndices[index] = new int[choiceLabels.length];
      for (int i = 0; i < choiceLabels.length; i++) {
        this.choiceIndices[index][i] = (offset++);
      }
      this.selectedChoices[index] = defaultIndex;
      this.items[index].setText(this.choiceLabels[this.choiceIndices[index][this.selectedChoices[index]]]);
    }
    catch (Exception e) {}
  }
  
  public boolean isOptionMode()
  {
    return this.optionMode;
  }
  
  /**
   * g may be null, which refreshes the layout without drawing.
   */
  public void paint(Graphics g)
  {
    if (!this.optionMode)
    {
      // Centring is recomputed on every paint, so bounds set elsewhere are overwritten here, and a
      // menu taller than the screen needs its scrolled layout below again.
      this.needsLayout = true;
      this.originX = (((SystemData.wideScreen ? 220 : 176) - this.menuWidth) / 2);
      this.originY = (((SystemData.wideScreen ? 166 : 210) - this.menuHeight) / 2);
      
      int yPos = this.originY;
      for (int i = 0; i < this.itemCount; i++)
      {
        this.items[i].setBounds(this.originX, yPos, this.menuWidth, this.items[i].height);
        yPos += this.items[i].height + 6;
      }
    }
    try
    {
      if (this.optionMode)
      {
        if (g == null) {
          return;
        }
        if (SystemData.gameVariant == 0) {
          g.setColor(0);
        } else {
          g.setColor(0);
        }
        g.fillRect(0, 0, (SystemData.wideScreen ? 220 : 176), SystemData.wideScreen ? 166 : 210);
        if (this.items != null) {
          this.items[0].paint(g);
        }
        int index = this.selectedIndex;
        int height = 0 + GameFont.getLineHeight(-3);
        if (SystemData.gameVariant == 0) {
          g.setColor(16777215);
        } else {
          g.setColor(16776960);
        }
        // Draws from the first visible line, one line height apart, and stops after the last
        // label.
        for (int y = this.originY; y <= this.menuHeight + height * 2; y += height)
        {
          if ((this.selectedChoices == null) || (this.selectedChoices[index] == 0)) {
            GameFont.drawString(-3, this.choiceLabels[(index++)], g, 1, y, 20);
          } else {
            GameFont.drawString(-3, this.choiceLabels[(index++)], g, ((SystemData.wideScreen ? 220 : 176) - 6) / 2, y, 17);
          }
          if (index >= this.itemCount) {
            break;
          }
        }
        if (this.navigable)
        {
          // The thumb step is scaled by 100 to keep integer precision; navigable ensures the
          // divisor is at least 1. With menuHeight 200, 10-pixel lines and 30 labels, 19800/11
          // gives 1800, so the thumb moves 18 pixels per line and is 19 pixels long.
          int targetY = 100 * (this.menuHeight - 2) / (1 + this.itemCount - this.menuHeight / height);
          g.fillRect((SystemData.wideScreen ? 220 : 176) - 3, this.originY + 1 + targetY * this.selectedIndex / 100, 2, 1 + targetY / 100);
          if (SystemData.gameVariant == 0) {
            g.setColor(16742656);
          } else {
            g.setColor(16719004);
          }
          g.drawRect((SystemData.wideScreen ? 220 : 176) - 4, this.originY, 3, this.menuHeight - 1);
        }
      }
      else
      {
        // Menu taller than the screen: show only the rows that fit, plus a scroll bar
        if ((this.menuHeight > (SystemData.wideScreen ? 166 : 210) - 6) && (this.needsLayout))
        {
          this.needsLayout = false;
          
          // gap is the pitch of a regular row; when a title is present, its own pitch is reserved
          // separately as titleSpace.
          int titleSpace = 0;int gap = this.items[0].height + 6;
          if (this.titleOffset > 0)
          {
            titleSpace = gap;
            gap = this.items[1].height + 6;
          }
          // With a 210 screen, a title pitch of 30 and a row pitch of 20, 9 rows fit, the block is
          // 204 tall, and it starts at y 3.
          int max = ((SystemData.wideScreen ? 166 : 210) - titleSpace) / gap;
          int height = max * gap + titleSpace - 6;
          
          int yPos = ((SystemData.wideScreen ? 166 : 210) - height) / 2;
          int y = yPos;
          int drawStart = this.titleOffset;
          // Past the first page, the selected row becomes the bottom visible row; with 9 rows
          // fitting and index 12, drawing starts at index 4.
          if (this.selectedIndex - this.titleOffset >= max) {
            drawStart = this.selectedIndex - max + 1;
          }
          height = 0;
          if (this.titleOffset > 0)
          {
            this.items[0].setBounds(this.originX - 5, yPos, this.items[0].width, this.items[0].height);
            
            yPos += this.items[0].height + 6;
            height += this.items[0].height + 6;
          }
          for (int i = this.titleOffset; i < this.itemCount; i++) {
            if ((i < drawStart) || (i >= drawStart + max))
            {
              this.items[i].setVisible(false);
            }
            else
            {
              this.items[i].setVisible(true);
              this.items[i].setBounds(this.originX - 5, yPos, this.items[i].width, this.items[i].height);
              
              yPos += gap;
              height += gap;
            }
          }
          height -= 6;
          
          // A new track is made on each rebuild, and once it exists paint switches to the framed,
          // scrolled drawing.
          this.scrollTrack = new TextBox("");
          this.scrollTrack.setStyle(2);
          this.scrollTrack.setBounds(this.originX + this.menuWidth + 6 - 5, y, 4, height);
          
          // Again a step scaled by 100: a track 160 tall over 20 rows gives 790, so the thumb
          // moves 7.9 pixels per row and is 8 pixels tall.
          yPos = 100 * (height - 2) / (this.itemCount - this.titleOffset);
          this.thumbY = (y + 1 + yPos * (this.selectedIndex - this.titleOffset) / 100);
          this.thumbHeight = (1 + yPos / 100);
        }
        if (g != null)
        {
          if (this.scrollTrack != null)
          {
            if (this.frame != null)
            {
              // The frame wraps the rows and the track with a 6-pixel margin.
              this.frame.setBounds(this.originX - 5 - 6, this.scrollTrack.y - 6, this.menuWidth + 6 + 4 + 12, this.scrollTrack.height + 12);
              
              this.frame.paint(g);
            }
            this.scrollTrack.paint(g);
            if (SystemData.gameVariant == 0) {
              g.setColor(16742656);
            } else {
              g.setColor(16719004);
            }
            g.fillRect(this.originX + this.menuWidth + 6 + 1 - 5, this.thumbY, 2, this.thumbHeight);
            if (SystemData.gameVariant == 0) {
              g.setColor(0);
            } else {
              g.setColor(0);
            }
            g.drawRect(this.scrollTrack.x, this.scrollTrack.y, this.scrollTrack.width - 1, this.scrollTrack.height - 1);
          }
          else if (this.frame != null)
          {
            // Without scrolling, the frame surrounds the centred menu with a 6-pixel margin.
            this.frame.setBounds(this.originX - 6, this.originY - 6, this.menuWidth + 12, this.menuHeight + 12);
            
            this.frame.paint(g);
          }
          // Rows are painted last so they sit over the frame and the track.
          for (int i = 0; i < this.itemCount; i++) {
            this.items[i].paint(g);
          }
        }
      }
    }
    catch (Exception e) {}
  }
}
