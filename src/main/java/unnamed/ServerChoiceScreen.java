/*
 * Shows a screen for choosing the network through an IconChooserItem, with a back command and a
 * select text command. Item activation goes to context.onPause. Back goes to context.onResume with
 * the chosen network's name, and select switches to a main form built by AppContext. Any other
 * command reaches context.handleCommand, after dismiss has switched back to this screen. The
 * context is kept statically, so the most recently constructed instance sets it for all of them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class ServerChoiceScreen implements CommandListener {
  public int selectedIndex = -1;
  /**
   * Static, so every new instance replaces the context used by handleCommand of every instance.
   */
  private static AppContext context;
  // colors
  private static int textRed = 0, textGreen = 0, textBlue = 0;
  private static int highlightRed = 0, highlightGreen = 0, highlightBlue = 0;
  // controls
  public FormScreen screen;
  private String label;
  public Command selectCommand;
  private IconChooserItem selector;

  public ServerChoiceScreen(AppContext context) throws IOException {
    screen = new FormScreen(this);

    ServerChoiceScreen.context = context;
    screen.clear();
    screen.setCenterLayout(false);

    final Font font = StringUtil.getTitleFont();
    // Packs the three 8-bit parts as 0xRRGGBB; red 255, green 128 and blue 0 would give 0xFF8000.
    final int textColor = (textRed << 16) + (textGreen << 8) + textBlue;
    final int highlightColor = (highlightRed << 16) + (highlightGreen << 8)
        + highlightBlue;

    // use the centered image when it is available
    if (StringUtil.loadImage(65536) != null)
      screen.centerImageIndex = 65536;

    // Frame thickness 2 draws two nested rectangles around the selected icon.
    selector = new IconChooserItem(screen, font, highlightColor, textColor, 2);

    screen.appendItem(selector);

    // add button on the screen
    label = Strings.get(83);
    screen.addCommand(FormScreen.backCommand);
    selectCommand = screen.addTextCommand(label);
    screen.addCommand(selectCommand);
    screen.setDefaultCommand(FormScreen.itemCommand);
    screen.focusItem(selector);
  }

  public final void handleCommand(final Command cmd, final Item item,
      final FormScreen screen) {
    if (cmd == FormScreen.itemCommand) {
      context.onPause();
      return;
    }

    if (cmd == FormScreen.backCommand) {
      // The chooser's selection is read when back is pressed and indexes networkNames, so it has
      // to be a valid index rather than -1.
      selectedIndex = selector.selectedIndex;
      context.onResume(AppConfig.networkNames[selectedIndex]);
      return;
    } else if (cmd == selectCommand) {
      final FormScreen mainForm = AppContext.createMainForm(this, false, true);
      AppBase.current.switchTo(mainForm, AppContext.instance);
      return;
    } else if (cmd == FormScreen.dismissCommand) {
      // After switching back to this screen, the dismiss command still falls through to
      // context.handleCommand.
      AppBase.current.switchTo(this.screen, AppContext.instance);
    }

    context.handleCommand(cmd, item, screen);
  }

  public final Command[] itemCommands(final Item item, final FormScreen screen) {
    // This screen offers no per-item commands and returns an empty array for every item.
    return new Command[0];
  }

  public final boolean needsTick() {
    return false;
  }

  public final void onItemChanged(Item item, FormScreen formscreen) {
  }
}
