/*
 * Shows a single chat as a `FormScreen`: a title label, an input field unless the screen is
 * read-only, the message lines, and a set of menu commands. The constructor unpacks a state array
 * and builds the UI. Editable screens load stored lines from `ConversationStore` and restore a
 * saved draft; read-only screens load lines from `HistoryScreen.log`. A static `instance` points
 * at the open screen, so the static `appendMessage` can store an incoming or outgoing line and
 * also show it when that chat is open. `handleCommand` opens dialogs or tasks, and those dialogs
 * report back through `onResult`, keyed by context ids.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

public final class ConversationScreen extends BaseScreen
{
    public Command sendCommand;

    public Command addContactCommand;

    public Command emoticonsCommand;

    public Command clearCommand;

    public Command blockCommand;

    public Command unblockCommand;

    public Command saveChatCommand;

    public Command quickTextsCommand;

    public Command saveQuickTextCommand;

    public Command backCommand;

    public Command deleteChatCommand;

    public String chatName;

    public String displayName;

    public FormScreen form;

    /**
     * Taken from state slot 3. When true there is no input field, and `itemCommands` hides every
     * command slot.
     */
    public boolean readOnly;

    /**
     * Adds flag `0x2000000` to the input field's constraints and clears the field's `ownerItem`.
     */
    public boolean isPrivate;

    /**
     * Null on read-only screens. `getInputText`, `setInputText` and `insertText` use it without a
     * check, so they need an editable screen; `clearInput` and `getCaretPosition` check for null.
     */
    private FormItem inputField;

    /**
     * True until a line is added or history is loaded; while it is set, `itemCommands` hides
     * `saveChatCommand`.
     */
    public boolean firstLoad;

    /**
     * The screen that `appendMessage` and `isActiveConversation` read. It is cleared by
     * `clearInstance`, by close/back on the form, and by a confirmed delete.
     */
    private static ConversationScreen instance;

    /**
     * Quick-text index chosen under context 113, kept until the context 114 confirmation removes
     * it.
     */
    private int pendingCommandId;

    /**
     * The nested array from state slot 5. It is dispatched on close/back and passed to the alert
     * shown after a delete.
     */
    public Object[] state;

    /**
     * Expected state layout: slot 1 chat name, slot 2 display name, slot 3 `Boolean` readOnly,
     * slot 4 `Boolean` isPrivate, slot 5 `Object[]` state. Slot 0 is not read here, and wrong
     * types throw `ClassCastException`.
     */
    public ConversationScreen(Object[] state)
    {
        super(AppContext.instance, null);
        this.firstLoad = true;
        this.readOnly = false;
        this.isPrivate = false;
        this.pendingCommandId = 0;
        int idx = 1;
        chatName = (String) state[idx++];
        displayName = (String) state[idx++];
        readOnly = ((Boolean) state[idx++]).booleanValue();
        isPrivate = ((Boolean) state[idx++]).booleanValue();
        this.state = (Object[]) state[idx++];
        // Only editable screens on network type 0 normalise the name. A read-only screen keeps the
        // name as given, because that name is the key passed to HistoryLog.getNames.
        if (AppConfig.isNetworkType0() && !readOnly)
        {
            chatName = StringUtil.normalizeInput(chatName);
        }
        // `StringUtil` is initialised lazily here, before `buildUi` and the history layout call
        // into it.
        if (StringUtil.table == null)
        {
            StringUtil.init();
        }
        buildUi();

        // `instance` is set only after `buildUi` has loaded stored lines, so `appendMessage`
        // reaches this screen from then on.
        instance = this;
        // Read-only history comes from the history log rather than ConversationStore. The cursor ends on
        // the last item.
        if (readOnly)
        {
            String[] entries = HistoryScreen.log.getNames(chatName);
            for (int i = 0; i < entries.length; i++)
            {
                appendText(chatName, entries[i]);
            }
            form.moveCursorTo(form.lastItem);
        }
    }

    /**
     * Order: title label, input field and draft (editable only), commands, then stored history
     * (editable only); the history goes after the input field because `addItems` appends.
     */
    private void buildUi()
    {
        form = null;
        form = new FormScreen(this);
        form.setCenterLayout(false);
        form.clearImage();
        form.setCenterImage(1280, 0);
        Font font = StringUtil.getLabelFont();
        String label = wrapText(displayName, ScreenRenderer.getScreenWidth(), font);
        form.appendItem(FormItem.createLabel(form, label));
        if (!readOnly)
        {
            int j = 17825792;
            if (isPrivate)
            {
                j |= 0x2000000;
            }
            inputField = FormItem.createTextField(form, "", "",
                j, 256, (short) 1);
            if (isPrivate)
            {
                inputField.ownerItem = false;
            }
            inputField.setFocus(true);
            form.appendItem(inputField);
            // Setting 42 equal to -1 hides the field; any other value is used as its input mode.
            // On network type 0 or 3 the mode is then forced to 4 whatever the setting was.
            int mode = AppConfig.getIntSetting((short) 42);
            if (mode == -1)
            {
                inputField.setHidden(true);
            }
            else
            {
                inputField.inputMode = mode;
            }
            if (AppConfig.isNetworkType0() || AppConfig.isNetworkType3())
            {
                inputField.inputMode = 4;
            }
            loadDraft();
        }
        sendCommand = form.addSecondaryIdCommand(1086);
        if (!readOnly)
        {
            // addContactCommand is only added when a buddy list exists and the chat name is not on it. A
            // null list means no addContactCommand.
            if (context.connectionManager.buddyList != null
                && !context.connectionManager.buddyList.contains(chatName))
            {
                addContactCommand = form.addSecondaryIdCommand(1000);
            }
            if (context.connectionManager.isSignedIn())
            {
                // On networks other than type 2, a signed-in user always gets block and unblock.
                // On type 2 they are added only when the chat name is not on the buddy list.
                boolean buddyPresent = !AppConfig.isNetworkType2();
                if (AppConfig.isNetworkType2())
                {
                    if (context.connectionManager != null
                        && context.connectionManager.buddyList != null
                        && !context.connectionManager.buddyList.contains(chatName))
                    {
                        buddyPresent = true;
                    }
                }
                if (buddyPresent)
                {
                    blockCommand = form.addSecondaryIdCommand(1028);
                    unblockCommand = form.addSecondaryIdCommand(1053);
                }
            }
        }
        clearCommand = form.addSecondaryCommand(Strings.get(95));
        emoticonsCommand = form.addSecondaryIdCommand(1045);
        quickTextsCommand = form.addSecondaryIdCommand(1047);
        saveQuickTextCommand = form.addSecondaryIdCommand(1077);
        saveChatCommand = form.addSecondaryIdCommand(39);
        // This command is not kept in a field, so `handleCommand` handles it in its final branch,
        // which saves the draft on editable screens.
        form.addSecondaryCommand(Strings.get(91));
        if (context.mainScreen != null)
        {
            deleteChatCommand = form.addSecondaryIdCommand(1082);
        }
        backCommand = form.addLongTextCommand(
            Strings.get(33), Strings.get(1101));
        form.setDefaultCommand(backCommand);
        if (!readOnly)
        {
            ConversationStore.load(chatName, false);
            String[] entries = ConversationStore.getEntries(chatName);
            // The next lines dereference `mainScreen`, so when it is null `getScreen` is called
            // with `AppContext.state` set to 3 and the old state is then restored.
            if (AppContext.instance.mainScreen == null)
            {
                int oldState = AppContext.state;
                AppContext.state = 3;
                AppContext.instance.getScreen();
                AppContext.state = oldState;
            }
            AppContext.instance.mainScreen.requestRefresh();
            if (entries != null && entries.length > 0)
            {
                Item last = null;
                for (int i = 0; i < entries.length; i++)
                {
                    Item[] items = AppConfig.layoutText(form, (entries[i]).toCharArray(),
                        false, true, StringUtil.getBodyFont());
                    // When the form lacks room for the new rows, `trimRows` is given the incoming
                    // row count before the rows are added.
                    if (!form.hasRoomFor(items.length))
                    {
                        form.trimRows(items.length);
                    }
                    form.addItems(items, true);
                    if (items.length > 0)
                    {
                        last = items[items.length - 1];
                    }
                }
                if (last != null)
                {
                    form.moveCursorTo(last);
                }
                // firstLoad is only cleared when stored history was non-empty. itemCommands hides
                // saveChatCommand while it is set.
                firstLoad = false;
            }
        }
    }

    /**
     * Read-only screens fit the title with `fitText` and width argument 0; editable screens use
     * `fitLabel` with string id 1041 and the given font.
     */
    public final String wrapText(String text, int width, Font font)
    {
        if (readOnly)
        {
            return DialogScreen.fitText(text, width, 0);
        }
        return DialogScreen.fitLabel(1041, text, width, font);
    }

    public static final void clearInstance()
    {
        instance = null;
    }

    public final void handleCommand(Command cmd, Item item, FormScreen targetForm)
    {
        // Empty input only dismisses. Otherwise the line is echoed locally first, then sent as
        // "text/plain", and the input is cleared.
        if (cmd == sendCommand || cmd == List.SELECT_COMMAND)
        {
            String text = getInputText();
            if (text.length() > 0)
            {
                // Setting 101 is the sender passed to sendMessage. On network type 0 the
                // echoed name comes from setting 142 instead.
                String conv = AppConfig.getSetting((short)101);
                String display = AppConfig.isNetworkType0() ? AppConfig.getSetting((short)142) : conv;
                appendMessage(chatName, display, text, (short)1);
                context.connectionManager.sendMessage(conv, chatName, text, "text/plain", null, context.connectionManager, 3, false);
                clearInput();
                firstLoad = false;
                // On network type 0, when setting 7 is 1, sending also publishes an "AVAILABLE"
                // profile, resets setting 7 to 0, applies status 0 and refreshes the main header.
                if (AppConfig.isNetworkType0() && AppConfig.getIntSetting((short)7) == 1)
                {
                    context.connectionManager.sendProfileUpdate("", "AVAILABLE", "", "", null, false, null, false, false, false, null, 3, false);
                    AppConfig.setIntSetting((short)7, 0);
                    AppContext.instance.applyStatus(0, null, true, null, 0);
                    if (context.mainScreen != null)
                    {
                        context.mainScreen.updateHeader();
                    }
                }
                // Recomputes the menu now that the input is empty and `firstLoad` is false, which
                // changes which slots `itemCommands` fills.
                targetForm.updateCommands(true);
            }
            dismiss();
            return;
        }
        if (cmd == saveChatCommand)
        {
            String[] entries = ConversationStore.getEntries(chatName);
            // Saving needs at least one stored entry; otherwise an error alert is shown.
            if (entries.length >= 1)
            {
                showFileDialog(context, this, chatName, displayName, 110);
            }
            else
            {
                DialogScreen.showTimedAlert(null, Strings.get(12), AlertType.ERROR, -2, this);
            }
        }
        else if (cmd == blockCommand || cmd == unblockCommand)
        {
            // Block maps to task type 1 and unblock to task type 2.
            int type = (cmd == blockCommand) ? 1 : 2;
            AccountTask task = new AccountTask(context, this, (short)type, chatName, displayName, null);
            task.dismiss();
        }
        else if (cmd == addContactCommand)
        {
            if (AppConfig.isNetworkType1() && (chatName.equals("") || chatName == null))
            {
                DialogScreen dialog = new DialogScreen(context, this);
                // The yes/no answer returns to onResult with context id 120.
                dialog.initYesNo(null, Strings.format(74, new String[]{chatName}),
                    false, null, 120, false);
                dialog.dismiss();
            }
            else
            {
                onResult(null, -1, 120, true);
            }
        }
        else if (cmd == emoticonsCommand)
        {
            DialogScreen dialog = new DialogScreen(context, this);
            dialog.initNumberedMenu(Strings.get(1046), false, 112, true, (short)-1);
            dialog.dismiss();
        }
        else if (cmd == quickTextsCommand)
        {
            String[] items = AppConfig.getQuickTexts();
            DialogScreen dialog = new DialogScreen(context, this);
            dialog.initChoiceList(Strings.get(1048), items, null, 0, false, 111, true, (short)-1, true);
            dialog.dismiss();
        }
        else if (cmd == saveQuickTextCommand)
        {
            String text = getInputText();
            if (text.length() > 0)
            {
                if (AppConfig.addQuickText(text))
                {
                    DialogScreen.showAlert(Strings.get(1078), AlertType.CONFIRMATION, this);
                }
                else
                {
                    DialogScreen.showAlert(Strings.get(69), AlertType.CONFIRMATION, this);
                }
            }
        }
        else if (cmd == deleteChatCommand)
        {
            DialogScreen dialog = new DialogScreen(context, this);
            dialog.initYesNo(null, Strings.get(1083), false, Strings.get(36), 667, false);
            dialog.dismiss();
        }
        else if (cmd == clearCommand)
        {
            if (inputField != null)
            {
                inputField.reset();
            }
        }
        else if (cmd == FormScreen.closeCommand || cmd == backCommand)
        {
            // Close or back from another form, such as a dialog's, only dismisses. From this
            // screen's form it saves the draft, drops `instance` and hands the stored state array
            // back to `AppBase.current`.
            if (targetForm != form)
            {
                dismiss();
                return;
            }
            if (!readOnly)
            {
                saveText();
            }
            instance = null;
            AppBase.current.dispatch(state);
        }
        else if (!readOnly)
        {
            saveText();
        }
    }

    public final void onShow()
    {
        screen = form;
    }

    /**
     * `HistoryScreen.log.count()` is compared with `ConversationStore.getCount(conv)`, and the
     * dialog opens only when the first is larger; otherwise a timed error alert is shown. The file
     * name is pre-filled from `uniqueFileName(display)`.
     */
    public static final void showFileDialog(AppContext context, ScreenCallback callback, String conv, String display, int contextId)
    {
        // The dialog only opens when the history log has more bytes free than ConversationStore holds for
        // conv. contextId comes back in the dialog result.
        boolean hasEntries = HistoryScreen.log.count() > ConversationStore.getCount(conv);
        if (!hasEntries)
        {
            DialogScreen.showTimedAlert(null, Strings.get(1087), AlertType.ERROR, -2, callback);
            return;
        }
        DialogScreen dialog = new DialogScreen(context, callback);
        dialog.initTextEntry(Strings.get(1076), "", AppConfig.uniqueFileName(display), Strings.get(38), 0, 30, false, null, contextId, false, true);
        dialog.dismiss();
    }

    /**
     * Types 2, 5 and 6 are actions. With setting 113 on, actions get "> " and types 1 and 4 get "<
     * "; with it off, types 1 and 2 get "sender: ". Types 4, 5 and 6 are appended as raw
     * characters, while the others go through `formatChars`.
     */
    public static final void appendMessage(String conv, String sender, String text, short type)
    {
        char prefix = '\uE003';
        boolean error = false, action = false;
        if (StringUtil.isEmpty(conv))
        {
            error = true;
        }
        String senderPrefix = "", nameSuffix = "";
        if (type == 2 || type == 5 || type == 6)
        {
            action = true;
        }
        if (AppConfig.getBoolSetting((short)113))
        {
            if (action)
            {
                senderPrefix = "> ";
            }
            else if (type == 1 || type == 4)
            {
                senderPrefix = "< ";
            }
        }
        else if (type == 2 || type == 1)
        {
            senderPrefix = sender + ": ";
        }
        StringBuffer sb = new StringBuffer();
        StringUtil.appendWithMarker(sb, prefix, type);
        if (type == 5 || type == 6 || type == 4)
        {
            sb.append((senderPrefix + text + nameSuffix).toCharArray());
        }
        else
        {
            sb.append((Object) StringUtil.formatChars((senderPrefix + text + nameSuffix).toCharArray(), false));
        }
        // Each newline gets a following space, so continuation lines are indented. Example with
        // setting 113 off, type 1, sender "me" and text "hi\nyo": the body "me: hi\nyo" (after
        // `formatChars`) becomes "me: hi\n yo".
        String formatted = StringUtil.replaceAll(sb.toString(), "\n", "\n ");
        // An empty conversation name is not stored, but the line still shows on an open screen,
        // whatever chat it belongs to.
        if (!error)
        {
            ConversationStore.append(conv, formatted);
        }
        ConversationScreen screen = instance;
        // With no open screen, the method returns here, so the main screen refresh below is
        // skipped as well.
        if (screen == null)
        {
            return;
        }
        if (isActiveConversation(conv) || error)
        {
            FormScreen form = screen.form;
            Item[] items = AppConfig.layoutText(form, formatted.toCharArray(), false, true, StringUtil.getBodyFont());
            if (items.length > 0)
            {
                if (screen.firstLoad)
                {
                    screen.firstLoad = false;
                }
                if (!form.hasRoomFor(items.length))
                {
                    form.trimRows(items.length);
                }
                form.addItems(items, true);
                Item last = items[items.length - 1];
                // The cursor follows new lines, except that an action line does not move it while
                // `hasMoreBelow` is set on the form.
                if (!action || !form.hasMoreBelow)
                {
                    form.moveCursorTo(last);
                }
            }
        }
        if (AppContext.instance.mainScreen != null)
        {
            AppContext.instance.mainScreen.requestRefresh();
        }
    }

    public static final boolean isActiveConversation(String conv)
    {
        ConversationScreen screen = instance;
        if (screen != null && screen.chatName.equals(conv))
        {
            return true;
        }
        return false;
    }

    /**
     * Lays out and appends one line, trimming old rows when needed; only editable screens call
     * `tick` afterwards.
     */
    public final void appendText(String conv, String text)
    {
        if (firstLoad)
        {
            firstLoad = false;
        }
        FormScreen form = this.form;
        Item[] items = AppConfig.layoutText(form, text.toCharArray(), false, true, StringUtil.getBodyFont());
        if (!form.hasRoomFor(items.length))
        {
            form.trimRows(items.length);
        }
        form.addItems(items, true);
        if (!readOnly)
        {
            form.tick();
        }
    }

    /**
     * The caret position is read before any branch. Emoticon (112) and quick text (111) are
     * inserted at the caret, and the commands are recomputed only when the caret was at 0.
     */
    public final void onResult(String value, int index, int contextId, boolean confirmed)
    {
        int caretPos = getCaretPosition();
        if (contextId == 112 && confirmed)
        {
            insertText(StringUtil.toText(index), caretPos);
            if (caretPos == 0)
            {
                form.updateCommands(true);
            }
        }
        else if (contextId == 111 && confirmed)
        {
            insertText(value + " ", caretPos);
            if (caretPos == 0)
            {
                form.updateCommands(true);
            }
        }
        else if (contextId == 113 && confirmed)
        {
            DialogScreen confirm = new DialogScreen(context, this);
            confirm.initYesNo(null, Strings.get(1100), false, null, 114, true);
            pendingCommandId = index;
            confirm.dismiss();
            return;
        }
        else if (contextId == 114 && confirmed)
        {
            int id = pendingCommandId;
            if (AppConfig.removeQuickText(id))
            {
                DialogScreen.showAlert(Strings.get(1078), AlertType.CONFIRMATION, this);
            }
            else
            {
                DialogScreen.showAlert(Strings.get(70), AlertType.CONFIRMATION, this);
            }
            return;
        }
        else if (contextId == 110)
        {
            // A confirmed file name saves the stored lines together with `HistoryScreen.log`;
            // cancelling returns to this form.
            if (confirmed && value != null)
            {
                ConversationStore.save(chatName, value, this, HistoryScreen.log);
                return;
            }
            AppBase.current.switchTo(form, AppContext.instance);
            return;
        }
        else if (contextId == 667)
        {
            // A confirmed delete clears `instance`, removes the stored lines and the main list
            // entry, then shows an alert with the saved state. Declining returns to the form and
            // saves the draft.
            if (confirmed)
            {
                instance = null;
                ConversationStore.remove(chatName);
                if (context.mainScreen != null)
                {
                    context.mainScreen.removeItem(chatName, false);
                }
                DialogScreen.showListAlert(null, Strings.get(2), AlertType.CONFIRMATION, 1500, this, state);
            }
            else
            {
                goBack();
                saveText();
            }
            return;
        }
        else if (contextId == 120)
        {
            if (confirmed)
            {
                // On network type 3 the add task starts only for a numeric chat name: "12345" is
                // added, while "abc" fails `parseInt` and nothing happens.
                if (AppConfig.isNetworkType3())
                {
                    try
                    {
                        Integer.parseInt(chatName);
                        AccountTask task = new AccountTask(context, this, (short)4, chatName, displayName, null);
                        task.dismiss();
                    }
                    catch (Exception e)
                    {
                        // not a numeric id
                    }
                }
                else
                {
                    AccountTask task = new AccountTask(context, this, (short)4, chatName, displayName, null);
                    task.dismiss();
                }
            }
            else
            {
                goBack();
            }
            return;
        }
    }

    private void goBack()
    {
        FormScreen form = this.form;
        AppBase.current.switchTo(form, AppContext.instance);
    }

    /**
     * Items of type 13 get no commands. Otherwise the array has 11 fixed slots, and a null slot
     * leaves that command out. Example: on an editable screen with setting 106 = 2 and a listed,
     * unblocked chat, `blockOffered` is false, so slots 1, 2 and 3 are null.
     */
    public final Command[] itemCommands(Item item, FormScreen targetForm)
    {
        if (item.itemType == 13)
        {
            return new Command[0];
        }
        Command[] cmd = null;
        // Without a buddy list (as buildUi allows) the chat counts as neither blocked nor listed.
        Prefs buddies = context.connectionManager.buddyList;
        boolean blocked = buddies != null && buddies.isBlocked(chatName);
        boolean listed = buddies != null && buddies.contains(chatName);
        // blockOffered is false only when setting 106 is 2 and the chat name is in the buddy list.
        boolean blockOffered = (2 == AppConfig.getIntSetting((short)106) && listed) ? false : true;
        // hasInput is true when the input has text, and false when there is no input field.
        // saveQuickTextCommand appears only when it is true.
        boolean hasInput = inputField != null ? (inputField.getText().length() > 0) : false;
        if (AppConfig.isNetworkType1())
        {
            String owner = AppConfig.getSetting((short)101).toLowerCase();
            if (owner.indexOf("@hotmail.com") == -1 && owner.indexOf("@msn.com") == -1 && owner.indexOf("@hotmail-ppe.com") != -1) {}
        }
        cmd = new Command[]{
            (readOnly || (AppConfig.isNetworkType1() && blocked)) ? null : sendCommand,   // 0
            (readOnly || listed) ? null : addContactCommand,   // 1
            (blockOffered && !readOnly && !blocked) ? blockCommand : null,   // 2
            (blockOffered && !readOnly && blocked) ? unblockCommand : null,   // 3
            readOnly ? null : clearCommand,   // 4
            (readOnly || (AppConfig.isNetworkType1() && blocked)) ? null : emoticonsCommand,      // 5
            readOnly ? null : quickTextsCommand,   // 6
            (readOnly || !hasInput) ? null : saveQuickTextCommand,   // 7
            (readOnly || firstLoad) ? null : saveChatCommand,   // 8
            readOnly ? null : deleteChatCommand,// 9
            null, // 10
        };
        return cmd;
    }

    /**
     * Stores the draft under the chat name; `loadDraft` reads it back when an editable screen is
     * built.
     */
    public final void saveText()
    {
        AppContext.instance.putProperty(chatName, getInputText());
    }

    private void loadDraft()
    {
        String draft = AppContext.instance.getProperty(chatName);
        if (draft != null)
        {
            setInputText(draft);
        }
    }

    public final String getInputText()
    {
        return inputField.getText();
    }

    /**
     * Clears the field first so the draft replaces any text instead of being merged with it.
     */
    public final void setInputText(String text)
    {
        inputField.setText("");
        inputField.insert(text, 0);
    }

    public final void insertText(String text, int pos)
    {
        inputField.insert(text, pos);
    }

    public final void clearInput()
    {
        if (inputField != null)
        {
            inputField.setText("");
            inputField.setFocus(true);
        }
    }

    /**
     * Returns 0 when there is no input field, so `onResult` treats a read-only screen as if the
     * caret were at the start.
     */
    public final int getCaretPosition()
    {
        if (inputField != null)
        {
            return inputField.caretPosition;
        }
        return 0;
    }

    public final boolean isBusy()
    {
        return false;
    }
}
