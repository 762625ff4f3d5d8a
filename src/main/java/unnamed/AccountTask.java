/*
 * Runs one contact-list action per instance: block, unblock, remove, add through a form, add
 * directly, rename, or remove with an offer to block. The fields address, displayName and
 * folderName are filled in by the constructor, then rewritten by the form and dialog handlers, and
 * finally used as keys and values when onComplete updates buddyList, saves it and refreshes
 * mainScreen. Every request passes this object as listener, so replies return here tagged with the
 * int given at send time. Actions that trigger several replies record the announced reply count in
 * removalsLeft or pendingCount, and only the reply that brings the count to zero finishes the
 * action.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * Drives one account action chosen by actionType. The constructor builds the prompt text, dismiss
 * shows the form or dialog, onResult and handleCommand send the request, and onComplete handles each
 * reply.
 */
public final class AccountTask extends BaseScreen {
    /**
     * Used as the buddyList key. handleCommand may replace it with the normalized typed name,
     * append a domain-list item to it, or cut it to its local part before sending.
     */
    private String address;
    private String folderName;
    /**
     * Starts as the constructor's _subject. handleCommand sets it to null on network type 1 when
     * setting 119 is on.
     */
    private String displayName = "";
    /**
     * Stays null except for action 6, whose replies set it. When it is non-null, the final alert
     * shows it in place of dest.
     */
    private String label = null;
    private FormItem nameField;
    private FormItem addressField;
    /**
     * Created only on network type 1, in the add form built by dismiss.
     */
    private FormItem domainChoice;
    /**
     * Created only when buddyList.listIds returns more than one id. Otherwise folderName is set
     * directly.
     */
    private FormItem folderChoice;
    /**
     * -1 means no domain has been picked yet. onItemChanged and onResult set it, and handleCommand
     * falls back to the choice's current selection.
     */
    private int selectedIndex = -1;
    // 1 block, 2 unblock, 3 remove, 4 add from form, 5 rename, 6 remove with an offer to block, 9 add
    private short actionType = 0;
    /**
     * Read only while building the action 1 prompt. It is cleared when the alternate network type
     * 2 prompt is used.
     */
    private boolean confirmFirst = false;
    /**
     * Set in onResult from the count returned by sendRemoveFromLists, and decremented once per
     * successful action 3 reply.
     */
    private int removalsLeft;
    /**
     * Stays 0 for every action except 6. It still takes part in the final alert check in
     * onComplete, which needs it to be zero or less.
     */
    public int pendingCount = 0;
    /**
     * When non-null, element 3 is cast to Object[] and used as the follow-up request, so the array
     * needs at least four elements.
     */
    private Object[] extraArgs;
    /**
     * Static, so it is shared by every instance. It is set when the display name was filled in
     * automatically, and read and cleared by the next add form.
     */
    public static boolean displayNameSet = false;
    private static int optionCount = 2;
    /**
     * Slot 0 holds the prompt text. Slot 1 is filled only for action 6, as the second choice of
     * the options list.
     */
    private String[] options = new String[optionCount]; 

    public AccountTask(AppContext _context,ScreenCallback _callback,short _type,String _address,String _subject,String _caption,Object[] _extraArgs) {
        // The chained constructor runs first, so extraArgs is still null while the prompt text is
        // built.
        this(_context,_callback,_type,_address,_subject,_caption);
        extraArgs = _extraArgs;
    }
    public AccountTask(AppContext _context,ScreenCallback _callback,short _type,String _address,String _subject, String _caption) {
        this(_context,_callback,_type,_address,_subject,_caption,false);
    }
    public AccountTask(AppContext _context,ScreenCallback _callback,short _type,String _address,String _subject,String _caption,boolean _confirmFirst) {
        super(_context,_callback);
        actionType = _type;
        address = _address;
        displayName = _subject;
        folderName = _caption;
        confirmFirst = _confirmFirst;

        // The subject is fitted to the screen width before it goes into the prompt. The alternate
        // action 1 prompt uses the raw address twice instead.
        String[] args = new String[] { DialogScreen.fitText(_subject,ScreenRenderer.getScreenWidth(),0) };
        if (actionType == 1) {
            // The standard block prompt is used unless this is network type 2 and a confirmation
            // was requested.
            if (!AppConfig.isNetworkType2() || !confirmFirst) {
                options[0] = Strings.format(1051, args);
            }
            else {
                options[0] = Strings.format(1108,new String[] {address,address});
                confirmFirst = false;
            }
        }
        if (actionType == 2) {
            options[0] = Strings.format(1052, args);
        }
        if (actionType == 3) {
            options[0] = Strings.format(1022, args);
        }
        if (actionType == 9) {
            options[0] = Strings.format(74,args);
        }
        if (actionType == 6) {
            options[0] = Strings.format(1022, args);
            // options[1] stays null when the address is blocked.
            options[1] = (AppContext.instance.connectionManager.buddyList.isBlocked(address)) ? null : Strings.get(73);
        }
    }

    /**
     * Only the add form's select command with a FormItem performs the add. Every other command
     * leaves through extraArgs[3] or callback.dismiss.
     */
    public final void handleCommand(Command _command, Item _item, FormScreen _source) {
        if (_command == FormScreen.selectCommand && actionType == 4 && _item != null && _item instanceof FormItem) {
            String newName = nameField.getText().trim();
            newName = StringUtil.normalizeInput(newName);
            // Whitespace-only input becomes empty after trim, so it gets the error alert too. The
            // alert returns to this, so the form stays open.
            if (newName.length() == 0) {
                DialogScreen.showAlert(Strings.get(1011), AlertType.ERROR, this);
                return;
            }

            address = AppConfig.getNormalizedName(newName);
            // On network type 2, adding a blocked address is refused with a text form, and nothing
            // is sent.
            if (AppConfig.isNetworkType2() && AppContext.instance.connectionManager.buddyList.isBlocked(address)) {
                String title = Strings.get(58);
                String msg = Strings.get(66);
                AppBase.current.switchTo(DialogScreen.buildTextForm(msg, title, FormScreen.selectCommand, this), AppContext.instance);
                return;
            }

            // With setting 119 on, the display name comes from the address. With it off, it comes
            // from the second field. displayNameSet is static, so it carries over to the next
            // form, which then shows that field blank (see dismiss).
            if (AppConfig.getBoolSetting((short) 119)) {
                if (AppConfig.isNetworkType1()) {
                    displayName = null; 
                }
                else {
                    // Setting 122 chooses between the address passed through stripDomain and the
                    // full address.
                    displayName = AppConfig.getBoolSetting((short) 122) ? AppConfig.stripDomain(address) : address;
                    displayNameSet = true;
                }
            }
            else {
                // A blank second field falls back to the address, and the flag is set so the next
                // form shows that field empty.
                String sub = addressField.getText().trim();
                if (!StringUtil.isBlank(sub)) {
                    displayName = sub;
                }
                else {
                    displayName = address;
                    displayNameSet = true;
                }
            }

            // On network type 1 the chosen domain-list item is appended. When the item is
            // non-empty, the typed name first goes through stripDomain, so the item replaces any
            // domain that was typed.
            if (AppConfig.isNetworkType1()) {
                 if (selectedIndex < 0)
                     selectedIndex = domainChoice.getSelectedIndex();

                if (AppConfig.getListItem(selectedIndex).length() > 0)
                    address = AppConfig.stripDomain(newName);

                address = address+AppConfig.getListItem(selectedIndex);
            }

            // The folder is taken from the visible choice text, which dismiss fitted to the screen
            // width.
            if (folderChoice != null) {
                folderName = folderChoice.getItemAt(folderChoice.getSelectedIndex());
            }

            // For these domains only the local part is kept. onComplete applies the same reduction
            // before storing, so the stored key matches the address sent here.
            if (AppConfig.isNetworkType2()) {
                String domainName = AppConfig.getDomain(address);
                if (domainName.startsWith("yahoo."))
                    address = AppConfig.getLocalPart(address);
            }
            else if (AppConfig.isNetworkType0()) {
                String domainName = AppConfig.getDomain(address);
                if (domainName.startsWith("aol.com") || domainName.startsWith("aim.com"))
                    address = AppConfig.getLocalPart(address);
            }

            // An address that is already in the list is refused. packDisplayRequest(this) is
            // passed as the alert's follow-up.
            if (AppContext.instance.connectionManager.buddyList.contains(address)) {
                DialogScreen.showListAlert(null,Strings.get(1013),AlertType.ERROR,0, this,AppBase.packDisplayRequest(this));
                return;
            }

            // An empty address is replaced by the display name, so the request never carries an
            // empty address.
            if (address.equals(""))
                address = displayName;

            // The progress form is shown before the request. The reply comes back to onComplete with
            // extra 0.
            AppBase.current.switchTo(DialogScreen.buildInfoForm(null,Strings.get(1037),null,this),AppContext.instance);
            AppContext.instance.connectionManager.sendAddNick(folderName, displayName, address, this, 0, true);
            return;
        }
        // Back or any other command closes the screen. It either dispatches the stored follow-up
        // request or returns to the callback.
        if (extraArgs != null)
            AppBase.current.dispatch((Object[])extraArgs[3]);
        else
            callback.dismiss();
    }
    public final void onDismiss() {
        
    }
    public final boolean isRemovable() {
        return false;
    }
    /**
     * When the domain choice changes, the last item gets hint 72 and the others get hint 1023. A
     * non-empty item is then merged into the name field the same way handleCommand merges it.
     */
    public final void onItemChanged(Item _item,FormScreen _source) {
        if (_item == domainChoice) {
            selectedIndex = domainChoice.getSelectedIndex();
            if (domainChoice != null && selectedIndex == domainChoice.getItemCount() -1)
                nameField.hint = Strings.get(72);
            else
                nameField.hint = Strings.get(1023);

            if (AppConfig.getListItem(selectedIndex).length() > 0) {
                address = AppConfig.stripDomain(nameField.getText());
                address = address+AppConfig.getListItem(selectedIndex);
                nameField.setText(address);
            }
        }
    }

    /**
     * Shows the screen that matches actionType. Actions 4 and 9 need the buddy list to be online,
     * otherwise an error alert returns to callback. Action 4 builds the add form, action 5 opens a
     * text entry, and every other action gets a yes/no or options dialog.
     */
    public final void dismiss() {
        if (actionType == 9 && AppContext.instance.connectionManager.buddyList.isOffline()) {
            DialogScreen.showAlert(Strings.get(1010),AlertType.ERROR,callback);
            return;
        }
        else if (actionType == 4) {
            if (AppContext.instance.connectionManager.buddyList.isOffline()) {
                DialogScreen.showAlert(Strings.get(1010),AlertType.ERROR,callback);
                return;
            }
            FormScreen form = new FormScreen(this);
            form.isPopup = true;
            form.clearImage();
            form.setCenterLayout(false);
            FormItem item = FormItem.createLabel(form, Strings.get(1000));
            form.appendItem(item);

            // Prefilled with the current address. On network type 3 the field is read-only, so the
            // address cannot be edited.
            nameField = (FormItem)DialogScreen.createNumericField(form, Strings.get(1023),address);
            form.appendItem(nameField);

            if (AppConfig.isNetworkType3())
                nameField.setReadOnly(true);
            // The second field exists only when setting 119 is off. It shows blank when the
            // previous add set displayNameSet, and then the flag is cleared for the next form.
            if (!AppConfig.getBoolSetting((short) 119)) {
                addressField = (FormItem)DialogScreen.createNumericField(form,
                                                                        Strings.get(AppConfig.isNetworkType2() ? 1024 : 1001),
                                                                        displayNameSet ? "" : displayName);
                displayNameSet = false;
                addressField.setMaxLength(0);
                form.appendItem(addressField);
            }
            
            int index = 0;
            String domain = "";
            // The domain is the substring from the "@" inclusive. For example, "bob@host" gives
            // "@host", and an address without "@" gives "". createChoiceField receives this
            // domain.
            if (AppConfig.isNetworkType1()) {
                index = address.indexOf("@");
                if (index != -1 && address.length() > 1 && address.length()>index)
                    domain = address.substring(address.indexOf("@"));
                domainChoice = (FormItem)DialogScreen.createChoiceField(form,domain); 

                if (domainChoice != null && domainChoice.getSelectedIndex() == domainChoice.getItemCount()-1) {
                    nameField.hint = Strings.get(72);
                }
                if (domainChoice != null) {
                    form.appendItem(domainChoice);
                }
            } 
            
            // Each list id is fitted to the screen width minus the icon width plus 4 and the
            // scrollbar width, so the label fits beside its icon.
            String rawLabels[] = AppContext.instance.connectionManager.buddyList.listIds();
            String[] accountNames = new String[rawLabels.length];
            int labelPadding = StringUtil.loadImage(68864).getWidth()+4;
            int scrollWidth = form.scrollbarWidth();
            for (int i=0;i<rawLabels.length;i++) {
                accountNames[i] = DialogScreen.fitText(rawLabels[i], ScreenRenderer.getScreenWidth() - labelPadding - scrollWidth,0);
            }

            // A choice appears only for two or more lists. The names are sorted in the connection
            // manager's sort order, and the entry equal to folderName, either as given or as
            // fitted text, is preselected. A blank folderName takes the first sorted name.
            if (accountNames.length > 1) {
                    accountNames = StringUtil.sortNames(accountNames, AppContext.instance.connectionManager.getSortOrder());

                int selection = 0;
                if (!StringUtil.isBlank(folderName)) {
                    for (int i = 0; i < accountNames.length; i++) {
                        if (accountNames[i].equals(folderName) || accountNames[i].equals(DialogScreen.fitText(folderName,ScreenRenderer.getScreenWidth() - labelPadding,0))) {
                            selection = i;
                            break;
                        }
                    }
                } 
                else
                    folderName = accountNames[0];

                int[] fonts = new int[] { 68864, 69120 };
                folderChoice = FormItem.createChoice(form, Strings.get(1097), 1, accountNames, fonts);
                folderChoice.setSelected(selection,true);
                folderChoice.selectionTextColor = 0x000000; 
                form.appendItem(folderChoice);
            }
            else
                folderName = accountNames[0];

            // The select command is the default, and that is the command handleCommand acts on.
            form.setDefaultCommand(FormScreen.selectCommand);
            form.addCommand(FormScreen.backCommand);
            form.focusItem(nameField);
            AppBase.current.switchTo(form,AppContext.instance);
            return;
        }
        else if (actionType == 5) {
            // The text entry is prefilled with the contact's current display name. The accepted
            // text reaches onResult as _selection and becomes the new display name.
            DialogScreen name = new DialogScreen(context,this);
            name.initTextEntry(Strings.get(26),Strings.get(30),AppContext.instance.connectionManager.buddyList.getDisplayName(address),Strings.get(36),0,20,false,null,0,false,true);
            name.dismiss();
            return;
        }

        // The title depends on the action, and action 9 gets no title.
        DialogScreen lst = new DialogScreen(context,this);
        String title = null;
        if (actionType == 1)
            title = Strings.get(1028);
        else if (actionType == 3 || actionType == 6)
            title = Strings.get(1017);
        else if (actionType == 2)
            title = Strings.get(1094);

        // Action 6 uses an options list with command 100, which onResult handles. Its second
        // option may be null when the address is already blocked. All other actions get a yes/no
        // dialog with command 0.
        if (actionType == 6)
            lst.initOptionsList(title, options[0], false, null, 100, false, options[1], -1);
        else
            lst.initYesNo(title,options[0],false,null,0,false);
        lst.dismiss();
    }

    /**
     * _extra carries the tag given with the request. For action 6, tag 0 comes from the sync reply
     * and tag 1 from the sendRemoveFromLists replies.
     */
    public final void onComplete(int _responseCode, String _destination, ServerResponse _obj, Object _extra) {
        ServerResponse mt = _obj;
        // _extra must be an Integer, or this cast throws.
        int triggeredAction = ((Integer)_extra).intValue();
        boolean forceRefresh = false;
        boolean updatePanel = false;
        String dest = "";
        // A non-zero response code skips all handling and drops to the generic error alert at the
        // end.
        if (_responseCode == 0) {
            String resp = mt.statusCode();
            int rc = StringUtil.parseInt(resp, 200);
            // For removal, code 531 counts as success too. parseInt falls back to 200.
            if (AppConfig.isSuccessCode(resp) || (actionType == 3 && rc == 531)) {
                // The block confirmation names the address on network type 2 and the display name
                // elsewhere.
                if (actionType == 1) {
                    AppContext.instance.connectionManager.buddyList.setBlocked(address,true);
                    String name = AppContext.instance.connectionManager.buddyList.getDisplayName(address); 
                    if (AppConfig.isNetworkType2())
                        dest = Strings.format(1049,new String[]{address});
                    else
                        dest = Strings.format(1049,new String[]{name});
                    updatePanel = true;
                }
                if (actionType == 2) { 
                    AppContext.instance.connectionManager.buddyList.setBlocked(address,false);
                    String name = AppContext.instance.connectionManager.buddyList.getDisplayName(address); 
                    dest = Strings.format(1050,new String[]{name});
                    updatePanel = true;
                }
                if (actionType == 3) {
                    dest = Strings.format(1008,new String[]{address});
                    updatePanel = false;

                    // removalsLeft holds the number of replies sendRemoveFromLists announced. Only the last
                    // reply does the removal. With 3 expected, the first two replies return here
                    // and the third proceeds.
                    removalsLeft--;

                    if (removalsLeft > 0)
                        return;

                    if (AppContext.instance.mainScreen != null)
                        AppContext.instance.mainScreen.updateItemCounts(address);
                    AppContext.instance.connectionManager.removeContact(address); 
                    if (AppConfig.isNetworkType1())
                        AppContext.instance.connectionManager.buddyList.setBlocked(address,false);
                    AppContext.instance.connectionManager.buddyList.save();
                }
                // With index 1, one blocking reply (tag 0) and the removal replies (tag 1) arrive
                // in any order. Each reply sets dest and label, and only the last one removes the
                // contact.
                if (actionType == 6) {
                    if (label == null)
                        label = "";
                    if (triggeredAction == 0) {
                        AppContext.instance.connectionManager.buddyList.setBlocked(address,true);
                        dest = Strings.format(1049,new String[]{address});
                        
                        if (label != "")
                            label = Strings.format(68,new String[]{address});
                        else
                            label = dest;
                        updatePanel = true;
                    }
                    else if (triggeredAction == 1) {
                         if (AppContext.instance.mainScreen != null)
                            AppContext.instance.mainScreen.updateItemCounts(address);
                        updatePanel = true;
                        dest = Strings.format(1008,new String[]{address});
                    }

                    // When index 1 was chosen, the count includes one extra for the sync reply.
                    // removeContact then runs after the last reply, whichever branch that reply
                    // took.
                    pendingCount--;
                    if (pendingCount > 0)
                        return;
                    AppContext.instance.connectionManager.removeContact(address); 
                    if (label != "")
                        label = Strings.format(68,new String[]{address});
                    else
                        label = dest;
                }
                // Actions 4 and 9 cut the address the same way handleCommand does, then add it to
                // folderName, store the display name and save the list. Setting 135 chooses
                // between a presence subscription and a roster request.
                if (actionType == 4 || actionType == 9) {
                    if (AppConfig.isNetworkType2()) {
                        String domName = AppConfig.getDomain(address);
                        if (domName.startsWith("yahoo."))
                        address = AppConfig.getLocalPart(address);
                    }
                    else if (AppConfig.isNetworkType0()) {
                        String domName = AppConfig.getDomain(address);
                        if (domName.startsWith("aol.com") || domName.startsWith("aim.com"))
                            address = AppConfig.getLocalPart(address);
                    }
                    
                    AppContext.instance.connectionManager.buddyList.addToList(address,folderName);
                    if (AppConfig.isNetworkType2())
                        AppContext.instance.connectionManager.buddyList.setBlocked(address,false);
                    if (AppConfig.getBoolSetting((short) 119))
                        displayName = resolveAddress(mt,address); 
                    AppContext.instance.connectionManager.buddyList.setInfo(address,displayName);
                    if (AppConfig.getBoolSetting((short) 135))
                        AppContext.instance.connectionManager.sendSubscribePresence(address,null,null,0,false);
                    else
                        AppContext.instance.connectionManager.requestRoster();
                    dest = Strings.format(1004,new String[]{displayName});
                    AppContext.instance.connectionManager.buddyList.save();
                    updatePanel = true;
                    forceRefresh = true;
                }
                else if (actionType == 5) {
                    AppContext.instance.connectionManager.buddyList.setInfo(address,displayName);
                    dest = Strings.format(1005,new String[]{displayName});
                    AppContext.instance.connectionManager.buddyList.save();
                    updatePanel = true;
                }

                // Only adds pass the folder to setEntry. Block, unblock, action 6 and rename pass
                // null, and rename then reloads the whole list.
                if (updatePanel && AppContext.instance.mainScreen != null) {
                    if (forceRefresh)
                        AppContext.instance.mainScreen.setEntry(address,folderName);
                    else
                        AppContext.instance.mainScreen.setEntry(address,null);

                    if (actionType == 5)
                        AppContext.instance.mainScreen.reloadList();
                }
                // The confirmation is shown only while the transport is not idle and no more
                // replies are expected for action 6.
                if (!HttpTransport.idle && pendingCount <= 0) {
                    if (extraArgs != null)
                        DialogScreen.showListAlert(null,label != null ? label : dest,AlertType.CONFIRMATION,1500,callback,(Object[])extraArgs[3]);
                    else
                        DialogScreen.showDismissableAlert(label != null ? label : dest,AlertType.CONFIRMATION,callback,false);
                }

                return;
            }
            else if (actionType == 4) {
                // For action 4, these rejection codes show the connection manager's error text. A
                // store request built from address and displayName is passed as the follow-up.
                if (rc == 754 || rc == 531 || rc == 403 || rc == 403) {
                    if (!HttpTransport.idle)
                        DialogScreen.showListAlert(null,AppContext.instance.connectionManager.getErrorText(rc,(short) 2),
                                                    AlertType.ERROR,0,this,
                                                    AppBase.packStoreRequest(address,displayName,
                                                    AppBase.packEmptyRequest()));
                    return;
                }
            }
        }

        // Reached for a non-zero response code, for a failure of any action other than 4, or for
        // an action 4 failure with another code. The text is string 11 followed by the code, so
        // code 7 gives that text plus " 7".
        if (!HttpTransport.idle)
            DialogScreen.showListAlert(null, Strings.get(11) + " " + _responseCode, AlertType.ERROR, 0, this,
                                    AppBase.packStoreRequest(address,displayName,
                                    AppBase.packEmptyRequest()));
    }

    /**
     * Walks the reply's "UN" vector from the last entry to the first. Each entry is either one
     * string used as both user and nick, or a vector holding nick and then user. The first entry
     * from the end whose user matches addr supplies the name. Any exception, such as a missing key
     * or an unexpected type, keeps addr. The result is normalized either way.
     */
    private String resolveAddress(ServerResponse mt, String addr) {
        String name = addr;
        try {
            Vector items = (Vector)mt.get("UN");
            for (int i = items.size();i != 0;i--) {
                 Object obj = items.elementAt(i-1);
                 String user =  null,nick = null;
                 if (obj instanceof String)
                     user = nick = (String)obj;
                 else {
                     nick = (String)((Vector)obj).elementAt(0);
                     user = (String)((Vector)obj).elementAt(1);
                 }
                  if (AppConfig.isSameUser(user,addr)) {
                    name = nick;
                    break;
                  }
            }
        }
        catch(Exception e) {}
        name = AppConfig.getNormalizedName(name);
        return name;
    }

    public final void onResult(String _selection, int _index, int _command, boolean _accepted) {
        // Actions run only when _accepted is true. Otherwise control returns to callback.
        if (_accepted) {
            // Command 0 comes from the yes/no dialogs and the text entries. Each accepted action
            // first shows the progress form and then sends with tag 0.
            if (_command == 0) {
                if (actionType == 1) {
                    AppBase.current.switchTo(DialogScreen.buildInfoForm(null,Strings.get(1037),null,this),AppContext.instance);
                    AppContext.instance.connectionManager.sendDenyBuddy(address,this, 0, true);
                }
                else if (actionType == 2) {
                    AppBase.current.switchTo(DialogScreen.buildInfoForm(null,Strings.get(1037),null,this),AppContext.instance);
                    AppContext.instance.connectionManager.sendAllowBuddy(address,this, 0, true);
                }
                else if (actionType == 3) {
                    AppBase.current.switchTo(DialogScreen.buildInfoForm(null,Strings.get(1037),null,this),AppContext.instance);
                    // Stores how many replies to expect, so onComplete can wait for the last one.
                    removalsLeft = AppContext.instance.connectionManager.sendRemoveFromLists("",address,this, 0, true);
                }
                else if (actionType == 5) {
                    displayName = _selection;
                    AppBase.current.switchTo(DialogScreen.buildInfoForm(null,Strings.get(1037),null,this),AppContext.instance);
                    AppContext.instance.connectionManager.sendAddNick(folderName, displayName, address, this, 0, true);
                }
                else if (actionType == 9) {
                    AppBase.current.switchTo(DialogScreen.buildInfoForm(null,Strings.get(1037),null,this),AppContext.instance);
                    // Action 9 sends the address as both the display name and the address.
                    AppContext.instance.connectionManager.sendAddNick(folderName, address, address, this, 0, true);
                }
                else if (actionType == 4) {
                    // For action 4 the form itself sends the request in handleCommand, so nothing
                    // happens here.
                    return;
                }
                else
                    callback.dismiss();
            }
            else if (_command == 100) {
                AppBase.current.switchTo(DialogScreen.buildInfoForm(null,Strings.get(1037),null,this),AppContext.instance);
                // Choosing index 1 also blocks the contact. The count is raised by one for the
                // blocking reply: if sendRemoveFromLists reports 2, pendingCount becomes 3.
                if (_index == 1) {
                    AppContext.instance.connectionManager.sendDenyBuddy(address,this, 0, true);
                    pendingCount = AppContext.instance.connectionManager.sendRemoveFromLists("",address,this, 1, true);
                    pendingCount++;
                }
                else
                    pendingCount = AppContext.instance.connectionManager.sendRemoveFromLists("",address,this,1, true);
            }
            else {
                // Any other command value takes _selection as a new address and opens a text entry
                // prefilled with that contact's display name. The domain index is kept only if
                // none was chosen before.
                if (selectedIndex < 0)
                    selectedIndex = _index;

                address = AppConfig.getNormalizedName(_selection);
                DialogScreen lst = new DialogScreen(context,this);
                String name = AppContext.instance.connectionManager.buddyList.getDisplayName(address);
                lst.initTextEntry(Strings.get(1000),Strings.get(30),name,Strings.get(36),0,20,false,null,0,false,true);
                lst.dismiss();
            }
            return;
        }
        // A rejected dialog sends nothing and returns to the callback.
        callback.dismiss();
    }
}
