/*
 * Builds a popup form that edits the connection settings kept in AppConfig and writes them back
 * when it is dismissed. The constructor reads each setting by its numeric key into text fields and
 * choice groups. The channel checkboxes are filled from one integer, with one bit per channel.
 * handleCommand reverses that mapping and stores every value under the same keys. It then persists
 * them with AppConfig.saveStatus and shows an info alert that is given the callback, while any
 * other command just dismisses the form.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class ConnectionSettingsForm extends BaseScreen {
  private FormScreen screen;
  private FormItem serverUrlField, proxyField;
  private FormItem channelGroup, contactListField, clientIdField;
  private FormItem encodingChoice, methodChoice;

  public ConnectionSettingsForm(final AppContext context, ScreenCallback callback) {
    super(context, callback);

    final FormScreen form = screen = new FormScreen(this);
    form.isPopup = true;
    form.appendItem(FormItem.createLabel(form, Strings.get(13)));

    // restore saved settings
    serverUrlField = FormItem.createTextField(form, Strings.get(29), AppConfig.getSetting((short) 103), 0, 255);
    proxyField = FormItem.createTextField(form, Strings.get(31), AppConfig.getSetting((short) 104), 0, 25);
    final int[] radioIcons = {
        0x10D00, 0x10E00
    };
    final int[] checkIcons = {
        0x10400, 0x10300
    };
    // protocol choices
    encodingChoice = FormItem.createChoice(form, Strings.get(17), 1, new String[]{
        Strings.get(20), Strings.get(21), Strings.get(22)
    }, radioIcons);
    // The stored int is used directly as the choice index, so it has to stay within the three
    // options listed.
    encodingChoice.setSelected(AppConfig.getIntSetting((short) 120), true);
    methodChoice = FormItem.createChoice(form, Strings.get(16), 1, new String[]{
        Strings.get(19), Strings.get(18), Strings.get(23)
    }, radioIcons);
    methodChoice.setSelected(AppConfig.getIntSetting((short) 105), true);
    // The selections of this group are not stored one by one but as a bit mask under key 123.
    channelGroup = FormItem.createChoice(form, "CIR channels", 2, new String[]{
        "SMS", "TCP", "UDP", "WAP/SMS", "WAP/UDP"
    }, checkIcons);
    // restore channel options
    int x = AppConfig.getIntSetting((short) 123);
    // The bit order differs from the item order: SMS is bit 2, TCP bit 1, UDP 4, WAP/SMS 8 and
    // WAP/UDP 16. A saved value of 5 therefore checks TCP and UDP.
    channelGroup.setSelected(0, (x & 2) != 0);
    channelGroup.setSelected(1, (x & 1) != 0);
    channelGroup.setSelected(2, (x & 4) != 0);
    channelGroup.setSelected(3, (x & 8) != 0);
    channelGroup.setSelected(4, (x & 16) != 0);
    // add the items
    form.appendItem(serverUrlField);
    form.appendItem(proxyField);
    form.appendItem(encodingChoice);
    form.appendItem(methodChoice);
    form.appendItem(channelGroup);
    clientIdField = FormItem.createTextField(form, "Client ID:", AppConfig.getSetting((short) 134), 0, 64);
    form.appendItem(clientIdField);
    contactListField = FormItem.createTextField(form, "Contact list:", AppConfig.getSetting((short) 109), 0, 64);
    form.appendItem(contactListField);
    form.addCommand(FormScreen.dismissCommand);
    form.setDefaultCommand(FormScreen.selectCommand);
  }

  public final void onShow() {
    // Publishes this form as the base screen's current screen each time it is shown.
    super.screen = screen;
  }

  public final void handleCommand(final Command cmd, final Item item, final FormScreen form) {
    if (cmd == FormScreen.dismissCommand) {
      proxyField.getText();
      int x1 = 0;
      // Rebuilds the mask with the same bit per item as the constructor, so a save followed by
      // reopening restores the same checkboxes; with only SMS and WAP/UDP checked the value is 2 |
      // 16 = 18.
      x1 |= channelGroup.isSelected(0) ? 2 : 0;
      x1 |= channelGroup.isSelected(1) ? 1 : 0;
      x1 |= channelGroup.isSelected(2) ? 4 : 0;
      x1 |= channelGroup.isSelected(3) ? 8 : 0;
      x1 |= channelGroup.isSelected(4) ? 16 : 0;
      // saves input settings
      AppConfig.setSetting((short) 103, serverUrlField.getText());
      AppConfig.setSetting((short) 104, proxyField.getText());
      AppConfig.setIntSetting((short) 120, encodingChoice.getSelectedIndex());
      AppConfig.setIntSetting((short) 105, methodChoice.getSelectedIndex());
      AppConfig.setIntSetting((short) 123, x1);
      AppConfig.setSetting((short) 109, contactListField.getText());
      AppConfig.setSetting((short) 134, clientIdField.getText());
      // Persisting after all keys are set lets one save cover the whole form.
      AppConfig.saveStatus();
      // back to previous screen
      DialogScreen.showAlert(Strings.get(3), AlertType.INFO, callback);
      return;
    }
    // Every command other than dismiss closes the form without writing anything.
    callback.dismiss();
  }

  public final boolean isSelectable() {
    return false;
  }
}
