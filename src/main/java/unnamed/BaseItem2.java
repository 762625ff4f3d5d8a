/*
 * Abstract base for a styled item that may carry a label item and commands, with margin, border
 * and padding around content that subclasses measure and paint. layout applies the style, lays out
 * the label, asks measure for the content size within the room the box leaves, then sets the
 * item's size and places the label beside or above the content. render lays out when needed, draws
 * the label, shifts the item for alignment, paints background and decoration, and passes the inner
 * origin to paintContent. Commands and repaints go through the top ancestor's screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class BaseItem2 {

  // flags that are passed into and saved by this class
  public int flags, layoutMode;

  /**
   * Derived from flags by applyStyle: both low bits set centre the item, bit 2 alone right-aligns
   * it, and bit 2048 makes it take the whole line width.
   */
  public boolean centered, rightAligned, fillWidth;
  /**
   * Copied from the style by applyStyle; the decoration's border width wins over the background's,
   * and with neither the border is 0.
   */
  public Background background;
  public Decoration decoration;
  public boolean styled;
  public TextElement style;
  public String styleName;

  /** text is broken out into a separate BaseItem */
  public BaseItem textBlock;

  public BaseItem2 parent;

  public Display2 screen;

  public CommandListener2 commandListener;

  public CommandSet commands;

  public Command defaultCommand;

  public TextElement defaultStyle = ImageLoader.labelStyle;

  /**
   * Taken from the style's object under key 1 when present; when set, attachTo applies it instead
   * of the style passed in.
   */
  public TextElement overrideStyle;

  public int marginLeft, marginTop, marginRight, marginBottom;
  /**
   * gapX and gapY come from the style's padding; the inner values come from the style's margins
   * and sit between border and content. gapY is the space render keeps between a side label and
   * the content.
   */
  public int gapX, gapY, innerLeft, innerTop, innerRight, innerBottom;

  public int width, height, prefWidth, focusX, minWidth, minHeight, maxWidth;

  public int extraWidth, focusWidth, focusHeight, focusY;

  /**
   * Box given to background and decoration: the item's size less outer margins and less the
   * label's width when beside or its height when above.
   */
  public int innerWidth, innerHeight;

  public int contentWidth, contentHeight, borderWidth;

  // the position given to paintContent
  public int contentX, contentY;

  public int areaLeft, areaTop, areaRight, areaBottom;

  /**
   * Added only to the y of the background and decoration; setStyle resets it to 0.
   */
  public int verticalShift;

  // whether the label is laid out beside the content rather than above it
  private boolean sideBySide;

  // true once the item has been laid out
  public boolean needsLayout;

  public int unsetMaxHeight = -9999;

  /**
   * Set by attachTo and cleared by setStyle; while set, addCommand and removeCommand also update
   * the screen's commands.
   */
  public boolean attached;

  public BaseItem2() {
    this(null, 0, 0, null);
  }

  public BaseItem2(TextElement style) {
    this(null, 0, 0, style);
  }

  /**
   * A non-empty label makes the label item at once with defaultStyle. A given style is stored with
   * styled false, so layout applies it on first use.
   */
  public BaseItem2(String label, int flags, int layoutMode, TextElement style) {
    this.style = style;
    this.flags = flags;
    this.layoutMode = layoutMode;

    if (label != null && label.length() != 0) {
      setLabel(label);
    }

    if (style == null) {
      this.flags = flags;
    } else {
      this.style = style;
      styled = false;
    }

  }

  /**
   * The label item is made on the first call and given this item's current parent, so parent
   * should be set first; later calls only change its text. A laid-out item is marked for layout
   * again and a repaint is asked for.
   */
  public void setLabel(String label) {
    if (textBlock == null) {
      textBlock = new BaseItem(null, label, defaultStyle);
      textBlock.parent = parent;
    } else {
      textBlock.setText(label);
    }

    if (needsLayout) {
      needsLayout = false;
      requestRepaint();
    }
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public void setLayoutMode(int layoutMode) {
    this.layoutMode = layoutMode;
  }

  /**
   * Copies alignment, box sizes, background and decoration from the style and restyles any label
   * item with labelStyle. Clearing needsLayout makes the next measure or render lay out again.
   * plainStyle leaves the item's own flags in place. The style must not be null, as its fields are
   * read directly.
   */
  public void applyStyle(TextElement style) {
    needsLayout = false;
    styled = true;
    this.style = style;

    if (style != ImageLoader.plainStyle) {
      flags = style.flags;
    }

    // Example: flags 3 or 7 centre, 2 or 6 right-align, and 1 alone leaves the item left-aligned.
    if ((flags & 3) == (1 | 2)) {
      centered = true;
      rightAligned = false;
    } else {
      centered = false;

      if ((flags & 2) == 2) {
        rightAligned = true;
      } else {
        rightAligned = false;
      }
    }

    if ((flags & 2048) == 2048) {
      fillWidth = true;
    } else {
      fillWidth = false;
    }

    background = style.background;
    decoration = style.decoration;
    if (decoration != null) {
      borderWidth = decoration.borderWidth;
    } else  if (background != null) {
      borderWidth = background.borderWidth;
    } else {
      borderWidth = 0;
    }

    innerLeft = style.marginLeft;
    innerRight = style.marginRight;
    innerTop = style.marginTop;
    innerBottom = style.marginBottom;
    gapX = style.paddingLeft;
    gapY = style.paddingTop;

    marginLeft = style.left;
    marginRight = style.right;
    marginTop = style.top;
    marginBottom = style.bottom;

    defaultStyle = ImageLoader.labelStyle;

    if (textBlock != null) {
      textBlock.applyStyle(defaultStyle);
    }

    Integer num = style.getInteger(58);
    if (num != null) {
      minWidth = num.intValue();
    }

    num = style.getInteger(59);
    if (num != null) {
      maxWidth = num.intValue();
    }

    TextElement override = (TextElement)style.getObject(1);
    if (override != null) {
      overrideStyle = override;
    }
  }

  /**
   *  Lays the item out first if it hasn't been laid out yet or is wider than maxHeight.
   */
  public int getMeasuredWidth(int maxWidth, int maxHeight) {
    if (!needsLayout || width > maxHeight) {
      layout(maxWidth, maxHeight);
    }

    return width;
  }

  /**
   *  Lays the item out first if it hasn't been laid out yet or is wider than maxHeight.
   */
  public int getMeasuredHeight(int maxWidth, int maxHeight) {
    if (!needsLayout || width > maxHeight) {
      layout(maxWidth, maxHeight);
    }

    return height;
  }

  /**
   * Duplicates are ignored. Any new command turns layoutMode 0 into 1, goes straight to the screen
   * when attached, and asks a laid-out item for a repaint.
   */
  public void addCommand(Command command) {
    if (commands == null) {
      commands = new CommandSet();
    }

    if (!commands.contains(command)) {
      commands.add(command);

      if (layoutMode == 0) {
        layoutMode = 1;
      }

      if (attached) {
        Displayable screen = getScreen();

        if (screen != null) {
          screen.addCommand(command);
        }
      }

      if (needsLayout) {
        requestRepaint();
      }
    }
  }

  /**
   * A container parent is marked for layout, but the repaint happens only when this item's screen
   * is the one currently shown.
   */
  public void requestRepaint() {
    if (parent instanceof ItemContainer) {
      ((ItemContainer)parent).needsLayout = false;
    }

    Canvas c = getScreen();

    if (c != null && c == ImageLoader.currentScreen) {
      c.repaint();
    }
  }

  /**
   * Marks every ancestor for layout; this item is marked, with a repaint, only when it had been
   * laid out.
   */
  public void invalidate() {
    BaseItem2 item = parent;

    while (item != null) {
      item.needsLayout = false;
      item = item.parent;
    }

    if (needsLayout) {
      needsLayout = false;
      requestRepaint();
    }
  }

  /**
   * Intermediate ancestors' screens are skipped: only the top ancestor's is returned, and it may
   * be null.
   */
  public Display2 getScreen() {
    if (screen != null) {
      return screen;
    }

    if (parent != null) {
      BaseItem2 item = parent;

      while (item.parent != null) {
        item = item.parent;
      }

      return item.screen;
    } else {
      return null;
    }
  }

  public void removeCommand(Command command) {
    if (commands != null) {
      if (command == defaultCommand) {
        defaultCommand = null;
      }

      if (commands.remove(command)) {
        if (attached) {
          Displayable s = getScreen();
          if (s != null) {
            s.removeCommand(command);
          }
        }

        if (needsLayout) {
          requestRepaint();
        }
      }
    }
  }

  public void setCommandListener(CommandListener2 listener) {
    commandListener = listener;
  }

  /**
   * A replaced default stays as an ordinary command, since addCommand ignores one already present;
   * null only clears the default.
   */
  public void setDefaultCommand(Command command) {
    if (defaultCommand != null && command != defaultCommand) {
      addCommand(defaultCommand);
    }

    defaultCommand = command;

    if (command != null) {
      addCommand(command);
    }
  }

  /**
   * The currently shown screen is preferred over the item's own, and it is cast to Form2, so it
   * must be one.
   */
  public void focus() {
    Display2 screen = ImageLoader.currentScreen;
    if (screen == null) {
      screen = getScreen();
    }

    ((Form2)screen).focusItem(this);
  }

  public void initialize() {
    if (screen == null) {
      if (parent != null) {
        screen = getScreen();
      } else {
        screen = ImageLoader.currentScreen;
      }
    }

    // Without an explicit style, one is looked up by getTypeName(). With one, only its name is
    // recorded.
    if (style == null) {
      styleName = getTypeName();
      applyStyle(ImageLoader.getStyle(this));
    } else {
      styleName = style.name;
    }

    styled = true;
  }

  /**
   * drawOut (bit 1024) makes the content bounds given to paintContent follow the alignment shift
   * instead of spanning the full borders.
   */
  public void render(int x, int y, int leftBorder, int rightBorder, Graphics g) {
    // span is the room used for alignment. For example, with leftBorder 10 and rightBorder 170,
    // span is 160, and a centred item 100 wide is shifted by 30.
    int span = rightBorder - leftBorder;

    if (!needsLayout || span < width) {
      layout(rightBorder - x, span);
    }

    boolean drawOut = (flags & 1024) == 1024;

    areaLeft = leftBorder;
    areaTop = y;
    areaRight = rightBorder;
    areaBottom = y + height;

    // Beside the content, the label gets the room left after the content and gapY and pushes the
    // content right by its width; above it, the label pushes the content down by its height.
    if (textBlock != null) {
      if (sideBySide) {
        textBlock.render(x, y, leftBorder, rightBorder - (contentWidth + gapY), g);

        x += textBlock.width;
        leftBorder += textBlock.width;
      } else {
        textBlock.render(x, y, leftBorder, rightBorder, g);

        y += textBlock.height;
      }
    }

    int contentRight = rightBorder - (marginRight + borderWidth + innerRight);
    int contentLeft = leftBorder + (marginLeft + borderWidth + innerLeft);

    // Example with span 160 and width 100 under drawOut: centred moves x by 30 and narrows both
    // bounds by 30; right-aligned moves x by 60 and only the left bound; left-aligned pulls the
    // right bound in by 60.
    if (centered && span > width) {
      int offset = (span - width)/2;

      x += offset;

      if (drawOut) {
        contentRight -= offset;
        contentLeft += offset;
      }

    } else if (rightAligned && span > width) {
      int offset = span - width;
      x += offset;

      if (drawOut) {
        contentLeft += offset;
      }

    } else if (drawOut && (span > width)) {
      contentRight -= span - width;
    }

    int boxX = x + marginLeft;
    int boxY = y + marginTop;

    if (background != null) {
      background.paint(boxX, boxY + verticalShift, innerWidth, innerHeight, g);
    }

    if (decoration != null) {
      decoration.paintDecoration(boxX, boxY + verticalShift, innerWidth, innerHeight, g);
    }

    int innerX = boxX + (borderWidth + innerLeft);
    int innerY = boxY + (borderWidth + innerTop);

    contentX = innerX;
    contentY = innerY;

    paintContent(innerX, innerY, contentLeft, contentRight, g);
  }

  public abstract void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g);

  /**
   * Must set contentWidth and contentHeight from the room given; both zero means no content, and
   * the item is then sized by its label alone.
   */
  public abstract void measure(int firstLineWidth, int lineWidth);

  /**
   * maxWidth, when nonzero, caps both limits before the horizontal box is taken off for measure.
   * The label sits beside the content when box, content and label fit lineWidth and the label
   * lacks flag 512; otherwise it goes above and adds its height.
   */
  public void layout(int firstLineWidth, int lineWidth) {
    if (style != null && !styled) {
      applyStyle(style);
    } else if (style == null) {
      initialize();
    }

    int childWidth = 0;
    int childHeight = 0;

    if (textBlock != null) {
      if (!textBlock.needsLayout) {
        textBlock.layout(firstLineWidth, lineWidth);
      }

      childWidth = textBlock.width;
      childHeight = textBlock.height;
    }

    // Example: margins 2 and 2, border 1, padding 3 and 3 give 2+1+3+3+1+2 = 12, so a 100 wide
    // line leaves 88 for measure.
    int renderedWidth = marginLeft + borderWidth + innerLeft + innerRight + borderWidth + marginRight;
    int maxWidth1 = firstLineWidth;
    int maxHeight1 = lineWidth;

    if (maxWidth != 0) {
      if (maxWidth1 > maxWidth) {
        maxWidth1 = maxWidth;
      }

      if (maxHeight1 > maxWidth) {
        maxHeight1 = maxWidth;
      }
    }

    measure(maxWidth1 - renderedWidth, maxHeight1 - renderedWidth);

    if (contentWidth == 0 && contentHeight == 0) {
      width = childWidth;
      height = childHeight;

      innerWidth = 0;
      innerHeight = 0;

      needsLayout = true;
    } else {
      int actualWidth = renderedWidth + contentWidth;
      int actualHeight = contentHeight;

      if (actualWidth < minWidth) {
        actualWidth = minWidth;
      }

      int offsetHeight = marginTop + borderWidth + innerTop + innerBottom + borderWidth + marginBottom;

      if (actualWidth + childWidth <= lineWidth) {
        // enough room for width and text
        actualWidth += childWidth;
        sideBySide = true;

        if (textBlock != null) {
          if ((textBlock.flags & 512) != 0) {
            sideBySide = false;

            actualHeight += childHeight;
          }
        }

        // In this branch the height is raised so the item is at least as tall as the label.
        if (actualHeight + offsetHeight < childHeight) {
          actualHeight = childHeight - offsetHeight;
        }
      } else {
        sideBySide = false;
        actualHeight += childHeight;
      }

      if (fillWidth) {
        actualWidth = lineWidth;
        if (maxWidth != 0 && lineWidth > maxWidth) {
          actualWidth = maxWidth;
        }
      } else {
        if (actualWidth > lineWidth) {
          actualWidth = lineWidth;
        }
      }

      // minHeight is checked against the total height, box and any label above included.
      if (actualHeight + offsetHeight < minHeight) {
        actualHeight = minHeight - offsetHeight;
      }

      height = actualHeight + offsetHeight;
      width = actualWidth;

      if (sideBySide) {
        innerWidth = width - marginLeft - marginRight - childWidth;
        innerHeight = height - marginTop - marginBottom;
      } else {
        innerWidth = width - marginLeft - marginRight;
        innerHeight = height - marginTop - marginBottom - childHeight;
      }

      needsLayout = true;
    }
  }

  public abstract String getTypeName();

  public boolean keyPressed(int keyCode, int gameAction) {
    // FIRE runs the default command, but only when both a command and a listener are set.
    if (gameAction == Canvas.FIRE && defaultCommand != null && commandListener != null) {
      commandListener.commandAction(defaultCommand, this);
      return true;
    }

    return false;
  }

  /**
   * A repeat acts as a fresh press, so holding FIRE can run the default command again.
   */
  public boolean keyRepeated(int keyCode, int gameAction) {
    return keyPressed(keyCode, gameAction);
  }

  public boolean pointerPressed(int x, int y) {
    return false;
  }

  /**
   * Animates only through its background.
   */
  public boolean tickCursor() {
    if (background != null) {
      return background.isInteractive();
    }

    return false;
  }

  /**
   * Applies the override style in preference to the given one and registers commands with the
   * screen. Returns the previous style, or plainStyle when there was none.
   */
  public TextElement attachTo(TextElement focused, int dir) {
    TextElement oldStyle = style;
    TextElement newStyle = focused;

    if (overrideStyle != null) {
      newStyle = overrideStyle;
    }

    applyStyle(newStyle);
    attached = true;

    if (commands != null) {
      Display2 screen = getScreen();
      if (screen != null) {
        screen.addItemCommands(this);
      }
    }

    // An item rendered with some height grows by 5 in height and in its recorded area.
    if (areaTop != areaBottom) {
      areaBottom += 5;
      height += 5;
    }

    if (oldStyle == null) {
      oldStyle = ImageLoader.plainStyle;
    }

    return oldStyle;
  }

  /**
   * Null clears the background, decoration and style. Either way, the item is detached and its commands
   * are removed from the screen.
   */
  public void setStyle(TextElement newStyle) {
    verticalShift = 0;

    if (newStyle != null) {
      applyStyle(newStyle);
    } else {
      background = null;
      decoration = null;
      style = null;
    }

    attached = false;

    if (commands != null) {
      Display2 screen = getScreen();
      if (screen != null) {
        screen.removeItemCommands(this);
      }
    }
  }

  public void onAttach() {
  }

  public void onDetach() {
  }
}
