/*
 * Builds popup dialogs on FormScreen and turns their commands into results for a ScreenCallback:
 * choice lists, a numbered radio menu, message and option prompts, text and numeric entry, alerts
 * and a status image. Each init method sets kind, resultCode, the flags and the form, then stores
 * the form in screen. handleCommand later branches on kind and on which command fired. Results go
 * to callback.onResult with the text, an index and resultCode, or into AppConfig when settingId is
 * not -1. A confirmation alert or a dismissal may follow. Static helpers build standalone forms
 * and fields and show alerts through AppBase.current or ScreenRenderer.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class DialogScreen extends BaseScreen
{
    /**
     * Form built by the init methods that use it; handleCommand reads its focused item for the
     * list kinds, and kind 10 clears its timeout.
     */
    private FormScreen form;
    /**
     * Payload handed to AppBase.current.dispatch when a kind 10 alert is acted on.
     */
    private Object[] args;
    /**
     * Set once a kind 10 alert has dispatched args, so later commands do not dispatch it again.
     */
    private boolean done = false;
    /**
     * When true, a successful result is followed by a CONFIRMATION alert instead of closing the
     * dialog.
     */
    private boolean showConfirm = false;
    /**
     * Code passed as the third argument of every onResult call made by handleCommand; the edit
     * command rewrites it to 113.
     */
    private int resultCode = 0;
    // Layout of the dialog: 0 choice list, 1/4/7 text entry, 2 message, 5 options,
    // 8 alert, 9 numbered menu, 10 alert that dispatches args, 11 index choice
    private int kind = 0;
    private String confirmMessage;
    /**
     * Dismisses the callback after a result when no confirmation alert is shown.
     */
    private boolean autoClose = true;
    /**
     * AppConfig setting key; -1 means results go to the callback, and any other value means the
     * chosen index or text is stored under this key instead.
     */
    private short settingId;
    /**
     * When true, text entry ignores an empty trimmed value without feedback.
     */
    private boolean requireValue;
    /**
     * When true, trimmed input must pass AppConfig.isValidName before it is accepted.
     */
    private boolean numericOnly = false;
    /**
     * Optional choice shown under the numeric field; its index becomes the onResult index, and its
     * last entry switches the field hint.
     */
    private FormItem selector;
    /**
     * Confirms text and option dialogs; it starts as FormScreen.dismissCommand and is replaced by
     * a text command when buildTextEntry gets a label.
     */
    private Command okCommand;
    /**
     * Text-entry alternative that reports index 1 instead of the selector index or 0.
     */
    private Command altCommand;
    /**
     * Handled like defaultCommand: it reports resultCode with ok false.
     */
    private Command extraCommand;
    /**
     * Added only when a choice list uses result code 111; choosing with it reports code 113 and
     * keeps the dialog open.
     */
    private Command editCommand = new Command(Strings.get(1072), Command.SCREEN, 30);
    private Command listCommand;
    private Command addCommand;
    /**
     * Entry field of kinds 1 and 7; onResult appends labels or text to it.
     */
    private FormItem textField;
    /**
     * Hidden single-option choice of kind 5; whether it has a selection becomes the reported
     * index.
     */
    private FormItem listField;
    private FormItem indexField;
    
    /**
     * Shortcut for initChoiceList with the final flag false; that flag is passed to addChoiceItems
     * as b.
     */
    public final void initList(final String s, final String[] array, final short[] array2, final int n, final boolean b, final int n2, final boolean b2, final short n3) {
        this.initChoiceList(s, array, array2, n, b, n2, b2, n3, false);
    }
    
    /**
     * Builds the radio menu with one item per StringUtil entry; the header label is rebuilt in
     * itemCommands as focus moves.
     */
    public final void initNumberedMenu(final String s, final boolean showConfirm, final int resultCode, final boolean autoClose, final short settingId) {
        if (StringUtil.names == null) {
            StringUtil.init();
        }
        this.showConfirm = showConfirm;
        this.resultCode = resultCode;
        this.kind = 9;
        this.autoClose = autoClose;
        this.settingId = settingId;
        // With a setting key, the stored value replaces the current selection index.
        if (this.settingId != -1) {
            this.selectedIndex = AppConfig.getIntSetting(this.settingId);
        }
        this.form = new FormScreen(this);
        this.form.isPopup = true;
        this.form.setCenterLayout(false);
        this.form.centerImageIndex = -1;
        // The header starts on entry 0 as "1. " plus its name and label; itemCommands rewrites it
        // as focus moves.
        this.form.appendItem(FormItem.createLabel(this.form, Integer.toString(0 + 1) + ". " + StringUtil.names[0] + " " + StringUtil.getLabel(0)));
        for (int i = 0; i < StringUtil.count; ++i) {
            final FormItem newRadioItem = FormItem.newRadioItem(this.form, 1536, (String[])null, i, StringUtil.count, false, true, true);
            // handleCommand and itemCommands parse this index back with Integer.parseInt.
            newRadioItem.tagValue = String.valueOf(i);
            newRadioItem.variant = 1;
            newRadioItem.color = FormScreen.foreColor;
            // Only the first radio item is registered through setKeyItems.
            if (i == 0) {
                this.form.setKeyItems(newRadioItem);
            }
            this.form.appendItem(newRadioItem);
        }
        this.form.addCommand(FormScreen.backCommand);
        this.form.setDefaultCommand(FormScreen.closeCommand);
        this.screen = this.form;
    }
    
    /**
     * Shared builder for choice lists (kind 0): header label s, then one item per array entry with
     * focus on the selection index. Back and edit commands are added only when there is at least
     * one entry.
     */
    public final void initChoiceList(final String s, final String[] array, final short[] array2, final int n, final boolean b, final int n2, final boolean b2, final short n3, final boolean b3) {
        this.showConfirm = b;
        this.resultCode = n2;
        this.kind = 0;
        this.autoClose = b2;
        this.selectedIndex = n;
        this.settingId = n3;
        // Worked: if n is 2 but the setting key stores 4, the item at index 4 gets focus, because
        // addChoiceItems receives selectedIndex.
        if (this.settingId != -1) {
            this.selectedIndex = AppConfig.getIntSetting(this.settingId);
        }
        this.form = new FormScreen(this);
        this.form.setCenterLayout(false);
        this.form.appendItem(FormItem.createLabel(this.form, s));
        addChoiceItems(this.form, array, array2, this.selectedIndex, b3);
        this.form.setDefaultCommand(this.defaultCommand);
        if (array != null && array.length > 0) {
            this.form.addCommand(FormScreen.backCommand);
            // Code 111 is the list whose chosen text onResult appends to a text field, so only it
            // also gets the edit command.
            if (this.resultCode == 111) {
                this.form.addCommand(this.editCommand);
            }
        }
        this.screen = this.form;
        this.form.isPopup = true;
    }
    
    public final void initYesNo(final String s, final String s2, final boolean showConfirm, final String confirmMessage, final int resultCode, final boolean autoClose) {
        this.showConfirm = showConfirm;
        this.resultCode = resultCode;
        this.confirmMessage = confirmMessage;
        this.autoClose = autoClose;
        this.kind = 2;
        // Because the default command is selectCommand, handleCommand's first branch catches it
        // and reports resultCode with ok false. Only okCommand (dismiss) reaches the kind 2 branch
        // and reports ok true.
        this.defaultCommand = FormScreen.selectCommand;
        (this.form = buildListForm(s, s2, this.defaultCommand, this)).addCommand(this.okCommand = FormScreen.dismissCommand);
        this.form.isPopup = true;
        this.screen = this.form;
    }
    
    /**
     * Kind 5 prompt with an optional title and wrapped text, then one hidden choice for option s3.
     * okCommand reports index 1 when that option is selected and 0 otherwise.
     */
    public final void initOptionsList(final String s, final String s2, final boolean showConfirm, final String confirmMessage, final int resultCode, final boolean autoClose, final String s3, final int n) {
        this.showConfirm = showConfirm;
        this.resultCode = resultCode;
        this.confirmMessage = confirmMessage;
        this.autoClose = autoClose;
        this.kind = 5;
        // Choice type 2 is passed to createChoice for the single option s3.
        final int n2 = 2;
        this.okCommand = FormScreen.dismissCommand;
        final FormScreen dialogForm = new FormScreen(this);
        // Blank title and text are skipped, so either may be null or empty.
        if (!StringUtil.isBlank(s)) {
            dialogForm.appendItem(FormItem.createLabel(dialogForm, s));
        }
        if (!StringUtil.isBlank(s2)) {
            final Item[] textItems = FormItem.createTextItems(dialogForm, s2, StringUtil.getFont(), false, false, -1, false, false, false);
            if (textItems != null) {
                for (int i = 0; i < textItems.length; ++i) {
                    dialogForm.appendItem(textItems[i]);
                }
            }
        }
        final int[] array = new int[] { 66560, 66304 };
        final String[] array2 = { s3 };
        this.listField = FormItem.createChoice(dialogForm, null, n2, array2, array );
        // Hidden, but still appended and focused so it can hold the selection.
        this.listField.visibleFlag = false;
        dialogForm.appendItem(this.listField);
        dialogForm.focusItem(this.listField);
        this.screen = dialogForm;
        dialogForm.addCommand(this.okCommand);
        dialogForm.setDefaultCommand(this.defaultCommand);
    }
    
    /**
     * Text entry with no note, no alternative or extra command and no setting key. requireValue is
     * set here because buildTextEntry does not touch it.
     */
    public final void initTextEntry(final String s, final String s2, final String s3, final String s4, final int n, final int n2, final boolean b, final String s5, final int n3, final boolean b2, final boolean requireValue) {
        this.requireValue = requireValue;
        this.buildTextEntry(s, s2, null, s3, s4, n, n2, b, s5, n3, b2, null, (short)(-1), null);
    }
    
    /**
     * Same as initTextEntry, but s6 adds an extra command that reports ok false.
     */
    public final void initTextEntryWithHint(final String s, final String s2, final String s3, final String s4, final int n, final int n2, final boolean b, final String s5, final int n3, final boolean b2, final boolean requireValue, final String s6) {
        this.requireValue = requireValue;
        this.buildTextEntry(s, s2, null, s3, s4, n, n2, b, s5, n3, b2, null, (short)(-1), s6);
    }
    
    /**
     * Lays out kind 1: label s, optional note s3, then the text field s2 with constraints n and
     * maximum length n2, then the commands. okCommand stays dismissCommand unless s5 is non-blank.
     */
    private void buildTextEntry(final String s, final String s2, final String s3, final String s4, final String s5, final int n, final int n2, final boolean b, final String s6, final int n3, final boolean b2, final String s7, final short n4, final String s8) {
        this.showConfirm = b;
        this.resultCode = n3;
        this.kind = 1;
        this.confirmMessage = s6;
        this.autoClose = b2;
        this.settingId = n4;
        // The initial text falls back to "", so the length check below never sees null. A stored
        // setting replaces it unless that setting is null.
        final String initial = (s4 == null) ? "" : s4;
        String s9 = initial;
        if (this.settingId != -1) {
            s9 = AppConfig.getSetting(this.settingId);
            if (s9 == null) {
                s9 = initial;
            }
        }
        // Worked: a stored value of 40 characters with n2 = 32 is cut to its first 32 so it fits
        // the field.
        if (s9.length() > n2) {
            s9 = s9.substring(0, n2);
        }
        final FormScreen dialogForm = new FormScreen(this);
        dialogForm.clearImage();
        if (!StringUtil.isBlank(s)) {
            dialogForm.appendItem(FormItem.createLabel(dialogForm, s));
        }
        if (!StringUtil.isBlank(s3)) {
            dialogForm.addItem(FormItem.newTextArea(dialogForm, s3, false, true, 0, false, 0, false), true);
        }
        this.textField = FormItem.createTextField(dialogForm, s2, s9, n, n2);
        dialogForm.appendItem(this.textField);
        dialogForm.focusItem(this.textField);
        if (!StringUtil.isBlank(s5)) {
            this.okCommand = dialogForm.addTextCommand(s5);
        }
        // Added even when s5 is blank; the command is then whatever okCommand already held.
        dialogForm.addCommand(this.okCommand);
        if (s7 != null) {
            this.altCommand = dialogForm.addTextCommand(s7);
            dialogForm.addCommand(this.altCommand);
        }
        if (s8 != null) {
            this.extraCommand = dialogForm.addTextCommand(s8);
            dialogForm.addCommand(this.extraCommand);
        }
        dialogForm.setDefaultCommand(this.defaultCommand);
        dialogForm.isPopup = true;
        this.screen = dialogForm;
    }
    
    /**
     * Numeric prompt in mode 0, with Strings.get(1023) as the field label.
     */
    public final void initNumericPrompt(final int n, final String s, final String s2) {
        this.initNumericInput(n, s, Strings.get(1023), s2, 0);
    }
    
    /**
     * Kind 7 entry. Mode n = 0 is numeric, with the optional selector on network type 1; n = 1
     * drops the numeric constraints and validation. Input is required, there is no confirmation,
     * and the dialog does not close itself.
     */
    public final void initNumericInput(final int resultCode, final String s, final String s2, final String text, final int n) {
        this.numericOnly = true;
        // Field constraints start at 1. Mode 0 on network type 3 ORs in 262144, and mode 1 resets
        // them to 0.
        int n2 = 1;
        if (n == 0 && AppConfig.isNetworkType3()) {
            n2 |= 262144;
        }
        if (n == 1) {
            n2 = 0;
            this.numericOnly = false;
        }
        this.requireValue = true;
        this.showConfirm = false;
        this.resultCode = resultCode;
        this.kind = 7;
        this.confirmMessage = Strings.get(36);
        this.autoClose = false;
        this.settingId = -1;
        // Maximum length is 47 on network type 1 and 50 otherwise; e.g. a 60-character initial
        // text off network type 1 is cut to its first 50.
        int n3 = 47;
        if (!AppConfig.isNetworkType1()) {
            n3 = 50;
        }
        String substring = text;
        if (substring == null) {
            substring = "";
        }
        else if (substring.length() > n3) {
            substring = substring.substring(0, n3);
        }
        final FormScreen dialogForm = new FormScreen(this);
        dialogForm.isPopup = true;
        dialogForm.centerImageIndex = -1;
        dialogForm.appendItem(FormItem.createLabel(dialogForm, s));
        this.textField = FormItem.createTextField(dialogForm, s2, substring, n2, n3);
        dialogForm.appendItem(this.textField);
        // On network type 3 the field is read-only, whatever the mode.
        if (AppConfig.isNetworkType3()) {
            this.textField.setReadOnly(true);
        }
        if (n == 0 && AppConfig.isNetworkType1()) {
            // Options come from splitting Strings.get(67). The index stored under key 125 selects
            // one, with negatives clamped to 0.
            this.selector = FormItem.createChoice(dialogForm, null, 1, StringUtil.splitList(Strings.get(67)), new int[] { 68864, 69120 });
            int intSetting = AppConfig.getIntSetting((short)125);
            if (intSetting < 0) {
                intSetting = 0;
            }
            this.selector.setSelected(intSetting, true);
            dialogForm.appendItem(this.selector);
        }
        dialogForm.focusItem(this.textField);
        this.screen = dialogForm;
        dialogForm.addCommand(this.okCommand);
        dialogForm.setDefaultCommand(this.defaultCommand);
        // The selector exists here because this is the same condition that created it. When the
        // last option is preselected, the hint starts as Strings.get(72), matching onItemChanged.
        if (n == 0 && AppConfig.isNetworkType1() && this.selector.getSelectedIndex() == this.selector.getItemCount() - 1) {
            this.textField.hint = Strings.get(72);
        }
    }
    
    /**
     * Alert without the b flag for newAlertText.
     */
    public final void initAlert(final String s, final String s2, final short n, final AlertType alertType, final int n2, final ScreenCallback screenCallback) {
        this.buildAlert(s, s2, n, alertType, n2, screenCallback, false);
    }
    
    /**
     * Kind 8 alert with optional title s, image n (-1 for none) and text s2; ERROR alerts get a
     * dismiss command. A timeout of -2 leaves the form without setTimeout. On network type 1,
     * error alerts also skip it, so they wait for the dismiss command.
     */
    public final void buildAlert(final String s, final String s2, final short n, final AlertType alertType, final int timeout, final ScreenCallback screenCallback, final boolean b) {
        this.kind = 8;
        this.form = new FormScreen(this);
        if (s != null) {
            this.form.appendItem(FormItem.createLabel(this.form, s));
        }
        if (n != -1) {
            this.form.appendItem(FormItem.createImageItem(this.form, n, "", true));
        }
        if (s2 != null) {
            this.form.addItem(FormItem.newAlertText(this.form, s2, StringUtil.getFont(), false, -1, false, false, false, this.form.getWidth2(), false, b), true);
        }
        if (alertType == AlertType.ERROR) {
            this.form.addCommand(FormScreen.dismissCommand);
        }
        if (timeout != -2 && (!AppConfig.isNetworkType1() || alertType != AlertType.ERROR)) {
            this.form.setTimeout(timeout);
        }
        this.callback = screenCallback;
        this.screen = this.form;
        this.form.isPopup = true;
    }
    
    /**
     * okCommand and defaultCommand get their defaults here; the init methods rely on them unless
     * they replace them.
     */
    public DialogScreen(final AppContext appContext, final ScreenCallback screenCallback) {
        super(appContext, screenCallback);
        this.requireValue = false;
        this.okCommand = FormScreen.dismissCommand;
        this.defaultCommand = FormScreen.closeCommand;
    }
    
    public final void onShown() {
    }

    /** An alert, shown until its timeout or a key. */
    public final boolean isAlert() {
        return this.kind == 8;
    }
    
    /**
     * Handles commands for every kind. Any Throwable, including a NumberFormatException from a
     * tagValue, dismisses this dialog instead of propagating.
     */
    public final void handleCommand(final Command command, final Item item, final FormScreen formScreen) {
        try {
            // The add and list commands open a nested dialog whose callback is this one. Its
            // selection returns through onResult with code 112 or 111 and is appended to the text
            // field.
            if (command == this.addCommand) {
                final DialogScreen argScreen = new DialogScreen(this.context, this);
                argScreen.initNumberedMenu(Strings.get(1046), false, 112, true, (short)(-1));
                argScreen.dismiss();
            }
            else if (command == this.listCommand) {
                final DialogScreen argScreen = new DialogScreen(this.context, this);
                argScreen.initList(Strings.get(1048), new String[] { Strings.get(48), Strings.get(49), Strings.get(50), Strings.get(51), Strings.get(52), Strings.get(53), Strings.get(54), Strings.get(55), Strings.get(56), Strings.get(57) }, null, 0, false, 111, true, (short)(-1));
                argScreen.dismiss();
            }
            else {
                // Checked before the kind branches, so for every kind the default, extra and
                // select commands report resultCode with ok false, optionally close, and stop
                // here.
                if (command == this.defaultCommand || command == this.extraCommand || command == FormScreen.selectCommand) {
                    this.callback.onResult(null, 0, this.resultCode, false);
                    if (this.autoClose) {
                        this.callback.dismiss();
                    }
                    return;
                }
                if (this.kind == 0 || this.kind == 9) {
                    // The focused item is cast to FormItem, and its tagValue is the index set by
                    // addChoiceItems or initNumberedMenu.
                    if (command == List.SELECT_COMMAND || command == FormScreen.backCommand || command == this.editCommand || command == this.confirmCommand) {
                        final FormItem formItem = (FormItem) this.form.focusedItem;
                        final String text = formItem.getText();
                        final int int1 = Integer.parseInt(formItem.tagValue);
                        // The edit command turns the code to 113 for this dialog, and 113 prevents
                        // the automatic dismissal below.
                        if (command == this.editCommand) {
                            this.resultCode = 113;
                        }
                        // With a setting key, the index is stored and the callback gets no result.
                        if (this.settingId != -1) {
                            AppConfig.setIntSetting(this.settingId, int1);
                        }
                        else {
                            this.callback.onResult(text, int1, this.resultCode, true);
                        }
                        if (this.showConfirm) {
                            showAlert(text, AlertType.CONFIRMATION, this.callback);
                        }
                        else if (this.autoClose && this.resultCode != 113) {
                            this.callback.dismiss();
                        }
                    }
                }
                else if (this.kind == 1 || this.kind == 4 || this.kind == 7) {
                    if (command == this.okCommand || command == this.altCommand) {
                        final String trim = this.textField.getText().trim();
                        final int maxLength = this.textField.maxLength;
                        // Validation order: invalid numeric text shows an ERROR alert with this
                        // dialog as its callback. Text that is too long, or empty when a value is
                        // required, is ignored silently, so the dialog stays open.
                        if (this.numericOnly && !AppConfig.isValidName(trim)) {
                            showAlert(Strings.get(1011), AlertType.ERROR, this);
                            return;
                        }
                        if (trim.length() > maxLength) {
                            return;
                        }
                        if (this.requireValue && trim.length() == 0) return;
                        if (this.settingId != -1) {
                            if (this.settingId == 103 && !trim.toLowerCase().startsWith("http://")) {
                                AppConfig.setSetting(this.settingId, "http://" + trim);
                            }
                            else {
                            	AppConfig.setSetting(this.settingId, trim);
                            }
                        }
                        else if (command == this.okCommand) {
                            // okCommand reports the selector index when the selector exists and 0
                            // otherwise; altCommand reports 1.
                            if (this.selector != null) {
                                this.callback.onResult(trim, this.selector.getSelectedIndex(), this.resultCode, true);
                            }
                            else {
                                this.callback.onResult(trim, 0, this.resultCode, true);
                            }
                        }
                        else {
                            this.callback.onResult(trim, 1, this.resultCode, true);
                        }
                        if (this.showConfirm) {
                            showAlert(this.confirmMessage, AlertType.CONFIRMATION, this.callback);
                        }
                        else if (this.autoClose) {
                            this.callback.dismiss();
                        }
                    }
                }
                else if (this.kind == 2) {
                    if (command == this.okCommand || command == List.SELECT_COMMAND) {
                        this.callback.onResult(null, 0, this.resultCode, true);
                        if (this.showConfirm) {
                            showAlert(this.confirmMessage, AlertType.CONFIRMATION, this.callback);
                        }
                        else if (this.autoClose) {
                            this.callback.dismiss();
                        }
                    }
                }
                else if (this.kind == 5) {
                    if (command == this.okCommand) {
                        int n = 0;
                        // A negative selected index means nothing is selected, which gives index
                        // 0.
                        if (this.listField.getSelectedIndex() >= 0) {
                            n = 1;
                        }
                        this.callback.onResult(null, n, this.resultCode, true);
                        if (this.showConfirm) {
                            showAlert(this.confirmMessage, AlertType.CONFIRMATION, this.callback);
                        }
                        else if (this.autoClose) {
                            this.callback.dismiss();
                        }
                    }
                }
                else if (this.kind == 11) {
                    // Kind 11 reports the chosen index with ok true and does not close itself
                    // here.
                    if (command == this.okCommand) {
                        this.callback.onResult(null, this.indexField.getSelectedIndex(), this.resultCode, true);
                    }
                    else if (command == this.defaultCommand || command == FormScreen.selectCommand) {
                        this.callback.onResult(null, 0, this.resultCode, false);
                    }
                }
                else if (this.kind == 8) {
                    // Alert commands not caught by the first branch dismiss the callback.
                    this.callback.dismiss();
                }
                else if (this.kind == 10 && !this.done) {
                    // The done flag makes the dispatch happen once, and the timeout is set to 0
                    // before dispatching.
                    this.done = true;
                    this.form.setTimeout(0);
                    AppBase.current.dispatch(this.args);
                }
            }
        }
        catch (Throwable t) {
            this.dismiss();
        }
    }
    
    /**
     * Keeps the numeric field hint in step with the selector: the last option shows
     * Strings.get(72), and any other shows Strings.get(1023).
     */
    public final void onItemChanged(final Item item, final FormScreen formScreen) {
        if (item == this.selector && item == this.selector) {
            if (this.selector.getSelectedIndex() == this.selector.getItemCount() - 1) {
                this.textField.hint = Strings.get(72);
            }
            else {
                this.textField.hint = Strings.get(1023);
            }
        }
    }
    
    /**
     * In the numbered menu, focusing a radio item (itemType 6) rewrites the label at position 1
     * and repaints. The command list itself still comes from the superclass.
     */
    public final Command[] itemCommands(final Item item, final FormScreen formScreen) {
        if (this.kind == 9) {
            if (item != null && item.itemType == 6) {
                final int int1 = Integer.parseInt(item.tagValue);
                String string = "";
                // The prefix is (index + 1) % 10 for indexes below 10, so index 0 reads "1. " and
                // index 9 reads "0. "; indexes from 10 get no number.
                if (int1 < 10) {
                    string = Integer.toString((int1 + 1) % 10) + ". ";
                }
                this.form.replaceItemAt(1, FormItem.createLabel(this.form, string + StringUtil.names[int1] + " " + StringUtil.getLabel(int1)));
                final InfoScreen current;
                // The screen is redrawn only when ScreenRenderer has a current screen.
                if ((current = ScreenRenderer.getCurrent()) != null) {
                    current.repaint();
                }
            }
        }
        return super.itemCommands(item, formScreen);
    }
    
    /**
     * Label s plus wrapped text s2. The command, when given, becomes the default command, and no
     * other command is added.
     */
    public static final FormScreen buildListForm(final String s, final String s2, final Command command, final CommandListener commandListener) {
        final FormScreen form = new FormScreen(commandListener);
        form.appendItem(FormItem.createLabel(form, s));
        final Item[] textItems = FormItem.createTextItems(form, s2, StringUtil.getFont(), false, true, -1, false, false, false);
        if (textItems != null) {
            form.addItems(textItems, true);
        }
        if (command != null) {
            form.setDefaultCommand(command);
        }
        return form;
    }
    
    public static final FormScreen buildInfoForm(final String s, final String s2, final Command command, final CommandListener commandListener) {
        final FormScreen form = new FormScreen(commandListener);
        addCenteredField(form, s, s2, command);
        return form;
    }
    
    /**
     * Centers an icon vertically between the label and the text. The space left after the label, a
     * fixed reserve of three font lines plus 37, and the image height is split into two spacers,
     * the second 2 shorter. Returns the icon item.
     */
    public static final FormItem addCenteredField(final FormScreen formScreen, final String s, final String s2, final Command command) {
        final int height = 3 * StringUtil.getFont().getHeight() + 37;
        formScreen.clearImage();
        final FormItem label = FormItem.createLabel(formScreen, s);
        final int n = height + label.getHeight();
        formScreen.appendItem(label);
        int n2;
        // Setting 106 maps to a table index: 0 stays 0, 3 becomes 1, 1 becomes 2, 2 becomes 3, and
        // any other value is used as is.
        if ((n2 = AppConfig.getIntSetting((short)106)) == 0) {
            n2 += 0;
        }
        else if (n2 == 3) {
            n2 -= 2;
        }
        else if (n2 == 1) {
            ++n2;
        }
        else if (n2 == 2) {
            ++n2;
        }
        // Both table entries are masked to their low 16 bits.
        final int n3 = AppConfig.styleFlags[n2] & 0xFFFF;
        final int n4 = AppConfig.durations[n2] & 0xFFFF;
        int n6;
        int n5 = n6 = 0;
        // Icon parameters n5/n6 are 1/2 on network type 2, 0/1 on type 0, and 0/0 otherwise.
        if (AppConfig.isNetworkType2()) {
            n5 = 1;
            n6 = 2;
        }
        else if (AppConfig.isNetworkType0()) {
            n6 = 1;
        }
        final FormItem iconItem = FormItem.newIconItem(formScreen, 1792, n3, n5, n6, n4, false);
        final Image image = StringUtil.loadImage(1792);
        // Worked: font height 12 gives 73, and a 20-pixel label makes n 93. A 320-pixel screen and
        // a 40-pixel image give (320 - 93 - 40) / 2 = 93, so the spacers are 93 and 91.
        final int n7 = (ScreenRenderer.getScreenHeight() - n - image.getHeight()) / 2;
        formScreen.appendItem(FormItem.createSpacer(formScreen, n7, false));
        formScreen.appendItem(iconItem);
        formScreen.appendItem(FormItem.createSpacer(formScreen, n7 - 2, false));
        if (s2 != null) {
            formScreen.addItems(FormItem.createTextItems(formScreen, s2, StringUtil.getFont(), false, false, -1, false, false, false), true);
        }
        if (command != null) {
            formScreen.setDefaultCommand(command);
        }
        return iconItem;
    }
    
    /**
     * Popup with an optional label and a text item that starts with a marker character, plus one
     * command and a separate default command.
     */
    public static final FormScreen buildTwoCommandForm(final String s, final String s2, final Command command, final Command defaultCommand, final CommandListener commandListener) {
        final FormScreen form = new FormScreen(commandListener);
        if (!StringUtil.isBlank(s)) {
            form.appendItem(FormItem.createLabel(form, s));
        }
        if (s2 != null) {
            final StringBuffer sb = new StringBuffer();
            StringUtil.appendWithMarker(sb, '\ue003', (short)0);
            sb.append((Object) StringUtil.formatChars(s2.toCharArray(), false));
            form.addItem(StringUtil.layoutChars(form, sb.toString().toCharArray(), false, false, false, FormScreen.itemFont), false);
        }
        form.addCommand(command);
        form.setDefaultCommand(defaultCommand);
        form.isPopup = true;
        return form;
    }
    
    /**
     * Same constraints and maximum length as mode 0 of initNumericInput, but the truncated initial
     * text is then passed through AppConfig.stripPrefix.
     */
    public static final Item createNumericField(final FormScreen formScreen, final String s, final String s2) {
        int n = 1;
        if (AppConfig.isNetworkType3()) {
            n |= 262144;
        }
        int n2 = 47;
        if (!AppConfig.isNetworkType1()) {
            n2 = 50;
        }
        String substring = s2;
        if (substring == null) {
            substring = "";
        }
        else if (substring.length() > n2) {
            substring = substring.substring(0, n2);
        }
        return FormItem.createTextField(formScreen, s, AppConfig.stripPrefix(substring), n, n2);
    }
    
    /**
     * Returns null except on network type 1.
     */
    public static final Item createChoiceField(final FormScreen formScreen, final String s) {
        if (AppConfig.isNetworkType1()) {
            final String[] splitItems = StringUtil.splitList(Strings.get(67));
            final FormItem choiceField = FormItem.createChoice(formScreen, null, 1, splitItems, new int[] { 68864, 69120 });
            // A blank s selects the index stored under key 125 (negatives clamped to 0) and sets
            // selectedPos to 0.
            if (StringUtil.isBlank(s)) {
                int intSetting;
                if ((intSetting = AppConfig.getIntSetting((short)125)) < 0) {
                    intSetting = 0;
                }
                choiceField.setSelected(intSetting, true);
                choiceField.selectedPos = 0;
            }
            else {
                boolean b = false;
                // Each entry equal to s is selected in turn. With no match the last entry is
                // selected, so a value missing from the list picks the final option.
                for (int i = 0; i < splitItems.length; ++i) {
                    if (splitItems[i].equals(s)) {
                        choiceField.setSelected(i, true);
                        b = true;
                    }
                }
                if (!b) {
                    choiceField.setSelected(splitItems.length - 1, true);
                }
            }
            return choiceField;
        }
        return null;
    }
    
    /**
     * Label, wrapped text and one command, with no default command set.
     */
    public static final FormScreen buildTextForm(final String s, final String s2, final Command command, final CommandListener commandListener) {
        final FormScreen form = new FormScreen(commandListener);
        if (!StringUtil.isBlank(s)) {
            form.appendItem(FormItem.createLabel(form, s));
        }
        if (s2 != null) {
            form.addItems(FormItem.createTextItems(form, s2, StringUtil.getFont(), false, true, -1, false, false, false), true);
        }
        form.addCommand(command);
        form.isPopup = true;
        return form;
    }
    
    /**
     * Untitled alert with timeout 1500, switched to through AppBase.current.
     */
    public static final void showAlert(final String s, final AlertType alertType, final ScreenCallback screenCallback) {
        showTimedAlert(null, s, alertType, 1500, screenCallback);
    }
    
    /**
     * Like showAlert, but passes b to buildAlert, which forwards it to newAlertText.
     */
    public static final void showDismissableAlert(final String s, final AlertType alertType, final ScreenCallback screenCallback, final boolean b) {
        final DialogScreen argScreen = new DialogScreen(AppContext.instance, screenCallback);
        argScreen.buildAlert(null, s, (short)(-1), alertType, 1500, screenCallback, b);
        AppBase.current.switchTo(argScreen.getScreen(), AppContext.instance);
    }
    
    public static final void showTimedAlert(final String s, final String s2, final AlertType alertType, final int n, final ScreenCallback screenCallback) {
        final DialogScreen argScreen = new DialogScreen(AppContext.instance, screenCallback);
        argScreen.initAlert(s, s2, (short)(-1), alertType, n, screenCallback);
        AppBase.current.switchTo(argScreen.getScreen(), AppContext.instance);
    }
    
    /**
     * Kind 10 alert: acting on it dispatches args once. The dialog is shown by dispatching a
     * display request rather than by switchTo.
     */
    public static final void showListAlert(final String s, final String s2, final AlertType alertType, final int n, final ScreenCallback screenCallback, final Object[] args) {
        final DialogScreen argScreen = new DialogScreen(AppContext.instance, screenCallback);
        argScreen.initAlert(s, s2, (short)(-1), alertType, n, screenCallback);
        argScreen.kind = 10;
        argScreen.args = args;
        argScreen.done = false;
        AppBase.current.dispatch(AppBase.packDisplayRequest(argScreen));
    }
    
    /**
     * Builds the alert without showing it; the caller displays the returned callback's screen.
     */
    public static final ScreenCallback createAlert(final String s, final String s2, final AlertType alertType, final int n, final ScreenCallback screenCallback) {
        final DialogScreen screenCallback2 = new DialogScreen(AppContext.instance, screenCallback);
        screenCallback2.initAlert(s, s2, (short)(-1), alertType, n, screenCallback);
        return screenCallback2;
    }
    
    /**
     * Builds the kind 10 alert of showListAlert without displaying it.
     */
    public static final ScreenCallback createListAlert(final String s, final String s2, final AlertType alertType, final int n, final ScreenCallback screenCallback, final Object[] args) {
        final DialogScreen screenCallback2 = new DialogScreen(AppContext.instance, screenCallback);
        screenCallback2.initAlert(s, s2, (short)(-1), alertType, n, screenCallback);
        screenCallback2.kind = 10;
        screenCallback2.args = args;
        screenCallback2.done = false;
        return screenCallback2;
    }
    
    /**
     * A null array adds nothing, and an empty one adds one message item from Strings.get(46). With
     * array2, items are check items using array2[i], so array2 must be at least as long as array;
     * otherwise they are choice items with flag b.
     */
    private static void addChoiceItems(final FormScreen formScreen, final String[] array, final short[] array2, final int n, final boolean b) {
        if (array != null) {
            if (array.length == 0) {
                formScreen.appendItem(FormItem.newMessageItem(formScreen, Strings.get(46), true, (short)1));
                return;
            }
            for (int i = 0; i < array.length; ++i) {
                Item newCheckItem;
                if (array2 != null) {
                    newCheckItem = FormItem.newCheckItem(formScreen, array[i], array2[i]);
                }
                else {
                    newCheckItem = FormItem.newChoiceItem(formScreen, array[i], b);
                }
                newCheckItem.tagValue = String.valueOf(i);
                formScreen.appendItem(newCheckItem);
                // Focus goes to item n; an n outside 0 to length - 1 focuses no item here.
                if (n == i) {
                    formScreen.focusItem(newCheckItem);
                }
            }
        }
    }
    
    /**
     * Truncates s to width n - n2 in the app font.
     */
    public static final String fitText(final String s, final int n, final int n2) {
        return FormScreen.truncateText(StringUtil.getFont(), s, n - n2);
    }
    
    /**
     * Formats string n with s fitted into n2 minus the template's own width, not counting the "%1"
     * placeholder; e.g. a template 60 wide with a "%1" 12 wide leaves n2 - 48 for s.
     */
    public static final String fitLabel(final int n, final String s, final int n2, final Font font) {
        return Strings.format(n, new String[] { fitText(s, n2, font.stringWidth(Strings.get(n)) - font.stringWidth("%1")) });
    }
    
    /**
     * Receives results from the nested dialogs opened by the add and list commands, and acts only
     * on ok results.
     */
    public final void onResult(final String s, final int n, final int n2, final boolean b) {
        // Code 112 appends a space and the label for the chosen menu index: index 0 reads
        // labels[0], others go through indexMap[n - 1]; an index out of range appends nothing.
        if (n2 == 112 && b) {
            String s2 = "";
            if (n == 0) {
                s2 = " " + StringUtil.labels[0];
            }
            else if (n - 1 < StringUtil.indexMap.length) {
                try {
                    s2 = " " + StringUtil.labels[StringUtil.indexMap[n - 1]];
                }
                catch (ArrayIndexOutOfBoundsException ex) {}
            }
            this.textField.setText(this.textField.getText() + s2);
        }
        else if (n2 == 111 && b) {
            // Code 111 appends the chosen list text without a separator.
            this.textField.setText(this.textField.getText() + s);
        }
    }
    
    public final boolean isBackAllowed() {
        return false;
    }
    
    /**
     * Kind 8 screen showing only image 256 until the timeout. Commands reaching the kind 8 branch
     * dismiss the callback.
     */
    public final void initStatusScreen(final int timeout, final ScreenCallback callback) {
        this.kind = 8;
        (this.form = new FormScreen(this)).clearImage();
        // clear empties the new form after clearImage, so only the image item appended next
        // remains.
        this.form.clear();
        this.form.appendItem(FormItem.createImageItem(this.form, 256, "", true));
        this.form.setTimeout(timeout);
        this.callback = callback;
        this.screen = this.form;
    }
    
    public static final void showStatus(final int n, final ScreenCallback callback) {
        final DialogScreen dialog = new DialogScreen(AppContext.instance, callback);
        dialog.initStatusScreen(n, callback);
        // Shown directly through ScreenRenderer instead of AppBase.switchTo.
        ScreenRenderer.show(dialog.getScreen());
    }
}
