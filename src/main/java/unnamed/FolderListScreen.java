/*
 * Builds and maintains the main contact screen. It holds a header with the login and network
 * status, a list of stored conversation folders, one list per roster group, an inbox list and, on
 * network type 1, a secondary list for blocked contacts. The constructor lays out the form,
 * registers the commands and fills the lists when the buddy list is already loaded; after that,
 * setEntry moves a single contact between lists and keeps each list's counter and label in step,
 * and needsTick applies the keys queued by queueUpdate in small batches. itemCommands decides
 * which commands the focused row offers, while handleCommand and handleItemCommand act on them by
 * opening dialogs or tasks or by dispatching requests. The answers come back to onResult and
 * onComplete, keyed by the integer codes passed out here: 0, 666, 667, 668 and 699 for dialogs,
 * and 670, 675 and 676 for server requests.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Acts as the ScreenCallback for every dialog, list and task it opens, so onResult and onComplete
 * must tell their callers apart by the integer code each one was given.
 */
public final class FolderListScreen extends BaseScreen {
    /**
     * Upper bound on the number of conversation rows reloadList shows, read once in the
     * constructor from AppConfig.maxSizes at the index held in setting 106.
     */
    private final int maxVisible;
    /**
     * Starts true, so the first onShow builds the conversation list. requestRefresh sets it again,
     * and onShow clears it only after reloadList has run.
     */
    private boolean needsRefresh = true;
    /**
     * While true, a successful roster response in onComplete shows no completion alert. The sync
     * command clears it, and the select command from the exit form sets it.
     */
    private boolean loadPending;
    /**
     * When non-null, the next dismiss dispatches these arguments once instead of doing the default
     * back navigation.
     */
    private Object[] pendingArgs = null;
    /**
     * Contact id of the invitation whose accept or decline is in flight. onComplete reads it for
     * request codes 675 and 676 to remove the invitation row and pick the follow-up.
     */
    private String pendingName;
    /**
     * Keys queued by queueUpdate and drained by needsTick. Both synchronize on this Vector.
     */
    public Vector pendingRemovals = new Vector();
    /**
     * Rows are conversation folders from ConversationStore, not roster entries. Each row's key is
     * its folder string, and invitation folders start with "?".
     */
    private ListItem searchList;
    /**
     * Filled by loadSecondary with the entries collectBlocked returns, and used by updateEntryIn
     * for blocked contacts on network type 1. It is appended to the form only on that network.
     */
    private ListItem secondaryList;
    /**
     * Filled by loadInbox from collectUngrouped. updateEntryIn also moves here any contact that
     * ends up offline, and any blocked contact outside network type 1.
     */
    private ListItem inboxList;
    /**
     * One list per group key, in the order StringUtil.orderGroups returned; contactCounts holds
     * the matching counters at the same index, and indexOfContact maps a group key to that index.
     */
    private ListItem[] contactLists;
    private FormScreen rootForm;
    private HeaderItem headerItem;
    private int[] contactCounts;
    /**
     * Row count shown in inboxList's label. It changes only together with adds and removals on
     * that list, so it stays equal to the rows the list really holds.
     */
    private int inboxCount;
    private int secondaryCount;
    /**
     * Number of rows in searchList. reloadList sets it, and removeItem lowers it by one for each
     * row it takes out between reloads.
     */
    private int visibleCount;
    private Command signOutCommand;
    private Command statusCommand;
    private Command settingsCommand;
    private Command addContactCommand;
    private Command sendImCommand;
    private Command historyCommand;
    private Command syncCommand;
    private Command openCommand;
    private Command saveChatCommand;
    private Command deleteChatCommand;
    private Command chatCommand;
    private Command infoCommand;
    private Command directBlockCommand;
    private Command directUnblockCommand;
    private Command blockCommand;
    private Command unblockCommand;
    private Command renameCommand;
    private Command removeCommand;
    private Command helpCommand;
    private Command acceptCommand;
    private Command declineCommand;
    /**
     * Passed as the listener tag of the presence answer that handleItemCommand sends. onShow
     * resets it to 0 and sync sets it to 1.
     */
    private int pendingOption = 0;
    /**
     * Makes confirmExit a two-step action: the first call shows the question and the second call
     * exits; the select command on that form clears it.
     */
    private boolean confirmingExit = false;
    /**
     * Folder id remembered when the delete dialog opens; onResult removes it once the user
     * confirms with code 667.
     */
    private String pendingFolder;
    /**
     * Set to one by the roster request that sync sends, decremented on each successful roster
     * response; the completion alert checks it for zero.
     */
    private int updateCount = 0;
    /**
     * Set by needsTick when a queued contact's name no longer matches its recent row; kept over
     * batches until the queue empties and the recent list is reloaded.
     */
    private boolean nameChanged;

    /**
     * Order matters here: every list item must exist before the group loop and loadInbox, because
     * loadContact and loadInbox write into contactLists, contactCounts and inboxList.
     */
    public FolderListScreen(AppContext ctx, ScreenCallback parent) {
        super(ctx, parent);
        rootForm = new FormScreen(this);
        rootForm.setFullScreen(false);
        rootForm.wrapAround = true;
        // Setting 7 selects the network whose status icon and label the header shows; updateHeader
        // reads the same setting later.
        int network = AppConfig.getIntSetting((short) 7);
        headerItem = HeaderItem.create(rootForm, "", getStyle(network), 220, false);
        headerItem.setText(buildHeaderText(0, network), AppConfig.isNetworkType2());
        // The format argument of each initial label is string 92, not a number. The real count
        // appears only after a load or an update rewrites the label.
        searchList = ListItem.createGroup(rootForm, Strings.get(1033), 133120, 133376, "0", true, true);
        String folderLabel = Strings.get(92);
        inboxList = ListItem.createGroup(rootForm, Strings.format(1035, new String[]{folderLabel}), 133120, 133376, "0", false, true);
        secondaryList = ListItem.createGroup(rootForm, Strings.format(1036, new String[]{folderLabel}), 133120, 133376, "0", false, true);
        secondaryCount = 0;
        // The form shows items in append order: header, conversation list, the group lists,
        // inboxList and, on type 1 only, secondaryList.
        rootForm.appendItem(headerItem);
        rootForm.appendItem(searchList);
        inboxCount = 0;

        // The default list name only affects the order orderGroups gives the group keys, and so
        // the order of the group lists on the form.
        String defaultList = ctx.connectionManager.getDefaultList();
        String[] memberKeys = ctx.connectionManager.buddyList.listIds();
        String[] sortedKeys = StringUtil.orderGroups(memberKeys, defaultList);
        int length = sortedKeys.length;
        contactLists = new ListItem[length];
        contactCounts = new int[length];
        for (int i = 0; i < length; i++) {
            String key = sortedKeys[i];
            // Every group list gets the same label text, whatever its group key. Only the key set
            // on the next lines tells the lists apart.
            String label = Strings.format(1034, new String[]{Strings.get(92)});
            ListItem list = ListItem.createGroup(rootForm, label, 133120, 133376, "0", true, true);
            // indexOfContact compares this key with group names, so it must be the same string the
            // buddy list uses for the group.
            list.key = key;
            contactCounts[i] = 0;
            contactLists[i] = list;
            rootForm.appendItem(list);
            // Group members are filled in only once buddyList.isLoaded(). Otherwise the group
            // lists stay empty until loadContact is called.
            if (ctx.connectionManager.buddyList.isLoaded()) {
                // Fills only this group; the counter starts at zero just above, so loadContact
                // adds the number of rows actually added.
                loadContact(key);
            }
        }

        // secondaryList is built on every network but appended only on type 1. findItem still
        // searches it on all networks, and updateEntryIn adds to it only on type 1.
        rootForm.appendItem(inboxList);
        if (AppConfig.isNetworkType1()) {
            rootForm.appendItem(secondaryList);
        }
        // When the buddy list loads later, loadContact and loadInbox have to be called from
        // outside, or these lists stay empty.
        if (ctx.connectionManager.buddyList.isLoaded()) {
            loadInbox();
        }

        // These row commands are not added to the menu here; itemCommands hands them out per
        // focused row, and handleItemCommand compares against the same instances.
        openCommand = rootForm.addIdCommand(37);
        saveChatCommand = rootForm.addIdCommand(39);
        chatCommand = rootForm.addIdCommand(1018);
        infoCommand = rootForm.addIdCommand(1029);
        deleteChatCommand = rootForm.addIdCommand(1082);
        // Created only outside network types 1 and 2, so on those networks directBlockCommand and
        // directUnblockCommand stay null.
        if (!AppConfig.isNetworkType1() && !AppConfig.isNetworkType2()) {
            directBlockCommand = rootForm.addIdCommand(27);
            directUnblockCommand = rootForm.addIdCommand(25);
        }
        blockCommand = rootForm.addIdCommand(1028);
        unblockCommand = rootForm.addIdCommand(1053);
        // renameCommand exists only when setting 119 is false. itemCommands checks the same setting
        // before offering it.
        if (!AppConfig.getBoolSetting((short) 119)) {
            renameCommand = rootForm.addIdCommand(26);
        }
        removeCommand = rootForm.addIdCommand(1017);
        // From here on, each command is also passed to addCommand, so it belongs to the form
        // rather than to a row.
        statusCommand = rootForm.addCommand(rootForm.addIdCommand(1039));
        syncCommand = rootForm.addCommand(rootForm.addIdCommand(1106));
        addContactCommand = rootForm.addCommand(rootForm.addIdCommand(1000));
        if (AppConfig.isNetworkType1()) {
            settingsCommand = rootForm.addCommand(rootForm.addIdCommand(1102));
        }
        sendImCommand = rootForm.addCommand(rootForm.addIdCommand(1032));
        historyCommand = rootForm.addCommand(rootForm.addIdCommand(85));
        if (AppConfig.isNetworkType1()) {
            helpCommand = rootForm.addCommand(rootForm.addIdCommand(1088));
        }
        signOutCommand = rootForm.addPrimaryIdCommand(1031);
        rootForm.addCommand(signOutCommand);
        // Activating a row without picking a command sends FormScreen.itemCommand to
        // handleCommand, which dispatches request type 14.
        rootForm.setDefaultCommand(FormScreen.itemCommand);
        // Setting 106 also works as the mode in itemCommands, where value 2 hides block and
        // unblock in some cases.
        maxVisible = AppConfig.maxSizes[AppConfig.getIntSetting((short) 106)];
        // Tells ConversationStore whether it holds anything, the same expression used after every
        // later removal.
        ConversationStore.updateState(ConversationStore.hasItems(null) || ConversationStore.count() > 0);
        Prefs.register(this);
        // Gives the form a timeout of 1000 ticks; what it does then is up to FormScreen.
        rootForm.setTimeoutTicks(1000);
    }

    /**
     * Fits the login name into the screen width less the icon width, and on network type 2 the
     * network label width too. Example: a 240 pixel screen, a 32 pixel icon and a 40 pixel label
     * leave 168 pixels for fitLabel. padding is always 0.
     */
    public static final String buildHeaderText(int iconWidth, int network) {
        int padding = 0;
        int labelWidth = 0;
        String label = "";
        Font font = StringUtil.getFont();
        if (AppConfig.isNetworkType2()) {
            // With network -1 the label stays empty and takes no width, so the login can use the
            // whole width but the text still ends in " - ".
            if (network != -1) {
                label = Prefs.getLabel(network);
                labelWidth = font.stringWidth(label);
            }
            return new StringBuffer().append(DialogScreen.fitLabel(1040, AppConfig.getSetting((short) 101), ScreenRenderer.getScreenWidth() - iconWidth - labelWidth - padding, font)).append(" - ")
                    .append(label).toString();
        }
        // The login setting depends on the network: 138 for type 1, 142 for type 0, and 101
        // otherwise, which is also the setting type 2 uses above.
        String login;
        if (AppConfig.isNetworkType1()) {
            login = AppConfig.getSetting((short) 138);
        } else if (AppConfig.isNetworkType0()) {
            login = AppConfig.getSetting((short) 142);
        } else {
            login = AppConfig.getSetting((short) 101);
        }
        return DialogScreen.fitLabel(1040, login, ScreenRenderer.getScreenWidth() - iconWidth - padding, font);
    }

    /**
     * Removes id from every list that holds it, one list per pass. It lowers that list's counter
     * and rewrites its label, and stops when findItem finds no list left holding the id.
     */
    public final void updateItemCounts(String id) {
        // findItem is called again after each removal, so a contact that is in two group lists and
        // inboxList takes three passes before the loop ends.
        for (ListItem list = findItem(id); list != null; list = findItem(id)) {
            list.remove(list.find(id));
            if (list == inboxList) {
                list.setLabel(Strings.format(1035, new String[]{Integer.toString(--inboxCount)}));
            } else if (list == secondaryList) {
                list.setLabel(Strings.format(1036, new String[]{Integer.toString(--secondaryCount)}));
            } else {
                // Only group lists reach here, so their key always resolves through indexOfContact
                // to the counter that belongs to them.
                int index = indexOfContact(list.key);
                String[] args = new String[1];
                args[0] = Integer.toString(--contactCounts[index]);
                list.setLabel(Strings.format(1034, args));
            }
        }
        rootForm.repaint();
    }

    /**
     * Puts one contact in the right list for group and sets its label, icon and sort key. Returns
     * false when id or group is null, the group has no list, or the buddy list does not know the
     * id; returns true otherwise.
     */
    private boolean updateEntryIn(String id, String group) {
        if (group != null && id != null) {
            int index;
            if ((index = indexOfContact(group)) < 0) {
                return false;
            }
            ListItem list = contactLists[index];
            // current is the list that now holds the entry among this group list, inboxList and,
            // on type 1, secondaryList; null means it is not shown anywhere yet.
            ListItem current = findItemIn(id, list);
            int position;
            // The position is the buddy-list index from which alias, status, online flag and
            // client type are read below.
            if ((position = context.connectionManager.buddyList.indexOf(id)) < 0) {
                return false;
            }
            String label;
            // A blank alias falls back to the raw id, so every row has a visible label.
            if (StringUtil.isBlank(label = context.connectionManager.buddyList.getAlias(position))) {
                label = id;
            }
            boolean online = context.connectionManager.buddyList.isOnlineAt(position);
            // A blocked contact or a NOT_AVAILABLE status counts as offline. The one exception is
            // NOT_AVAILABLE on network type 1 or 2 while the contact is online, which keeps it
            // online.
            if (context.connectionManager.buddyList.isBlocked(id) || context.connectionManager.buddyList.statusAt(position).equals("NOT_AVAILABLE")) {
                if (online && (AppConfig.isNetworkType2() || AppConfig.isNetworkType1()) && context.connectionManager.buddyList.statusAt(position).equals("NOT_AVAILABLE")) {
                    online = true;
                } else {
                    online = false;
                }
            }
            // On type 2 this only changes which list is chosen; makeSortKey reads isBlocked
            // itself, so a blocked contact there still gets rank 2 in its key.
            boolean blocked = context.connectionManager.buddyList.isBlocked(id);
            if (AppConfig.isNetworkType2()) {
                blocked = false;
            }
            // Lower-cased so ordering ignores case. The rank prefix from makeSortKey still groups
            // online entries ahead of offline and blocked ones.
            String sortKey = makeSortKey(id, label, online).toLowerCase();
            // The icon comes from getStatusIcon with the position, while loadContact and loadInbox
            // use getIcon; an existing entry gets the new icon even when it stays in its list.
            short icon = context.connectionManager.buddyList.getStatusIcon(id, position);
            ListItem entry;
            // An existing row object is reused and updated in place, so it keeps its key; a new
            // one is created with the sort key and the contact id as its key.
            if (current != null) {
                (entry = current.find(id)).setStyle(icon);
                entry.setLabel(label);
            } else {
                (entry = ListItem.createEntry(rootForm, label, icon, sortKey)).key = id;
            }
            // Outside type 1, an online entry already in its own group list is only re-sorted with
            // replace, and no counter changes because nothing was added or removed.
            if (current != null && online && current == list && (!AppConfig.isNetworkType1() || !blocked && current == inboxList || blocked && current == secondaryList)) {
                current.replace(entry, sortKey);
            } else {
                // In every other case the entry leaves the list that held it and that list's
                // counter drops by one, before the sort key is updated and the entry is placed
                // again below.
                if (current != null) {
                    current.remove(entry);
                    entry.sortKey = sortKey;
                    if (current == inboxList) {
                        inboxCount--;
                    } else if (current == secondaryList) {
                        secondaryCount--;
                    } else {
                        contactCounts[index]--;
                    }
                }
                // Online entries that are not blocked on network type 1 go to the group list.
                // Pending entries on type 1 go to secondaryList, and every other entry goes to
                // inboxList. A counter grows only when add returns true, so adding an entry that
                // is already present does not double-count it.
                if (online && (!AppConfig.isNetworkType1() || !blocked)) {
                    // Example on type 0: an online, unblocked contact whose status is not
                    // NOT_AVAILABLE has the key "0" plus label plus id and lands in its group
                    // list; after blocking, online turns false and it goes to inboxList with rank
                    // 2.
                    boolean added;
                    if (added = list.add(entry)) {
                        contactCounts[index]++;
                    }
                    // Every branch rewrites all the visible count labels, not just the one that
                    // changed, because the entry may have left another list just above.
                    list.setLabel(Strings.format(1034, new String[]{Integer.toString(contactCounts[index])}));
                    inboxList.setLabel(Strings.format(1035, new String[]{Integer.toString(inboxCount)}));
                    if (AppConfig.isNetworkType1()) {
                        secondaryList.setLabel(Strings.format(1036, new String[]{Integer.toString(secondaryCount)}));
                    }
                } else if (AppConfig.isNetworkType1() && blocked) {
                    if (secondaryList.add(entry)) {
                        secondaryCount++;
                    }
                    list.setLabel(Strings.format(1034, new String[]{Integer.toString(contactCounts[index])}));
                    inboxList.setLabel(Strings.format(1035, new String[]{Integer.toString(inboxCount)}));
                    secondaryList.setLabel(Strings.format(1036, new String[]{Integer.toString(secondaryCount)}));
                } else {
                    boolean added;
                    if (added = inboxList.add(entry)) {
                        inboxCount++;
                    }
                    list.setLabel(Strings.format(1034, new String[]{Integer.toString(contactCounts[index])}));
                    inboxList.setLabel(Strings.format(1035, new String[]{Integer.toString(inboxCount)}));
                    if (AppConfig.isNetworkType1()) {
                        secondaryList.setLabel(Strings.format(1036, new String[]{Integer.toString(secondaryCount)}));
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With a null group, the contact is updated in every group listsOf returns, and the result is
     * the last call's only; an empty group array returns false. With a given group, only that list
     * is touched.
     */
    public final boolean setEntry(String id, String group) {
        boolean updated = false;
        if (group == null) {
            String[] groups = context.connectionManager.buddyList.listsOf(id);
            for (int i = 0; i < groups.length; i++) {
                updated = updateEntryIn(id, groups[i]);
            }
        } else {
            updated = updateEntryIn(id, group);
        }
        return updated;
    }

    /**
     * Linear search over the group keys; returns -1 for an unknown group, which callers treat as
     * "no list, do nothing".
     */
    private int indexOfContact(String group) {
        for (int i = 0; i < contactLists.length; i++) {
            if (contactLists[i].key.equals(group)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The search order is group lists, then inboxList, then secondaryList, and the first list
     * holding the id wins; secondaryList is checked on all networks even though it is shown only
     * on type 1.
     */
    private ListItem findItem(String id) {
        for (int i = 0; i < contactLists.length; i++) {
            if (contactLists[i].find(id) != null) {
                return contactLists[i];
            }
        }
        if (inboxList.find(id) != null) {
            return inboxList;
        }
        if (secondaryList.find(id) != null) {
            return secondaryList;
        }
        return null;
    }

    /**
     * Searches the given group list first, then inboxList, then secondaryList only on type 1. That
     * means the entry of this contact in another group list is never found here.
     */
    private ListItem findItemIn(String id, ListItem list) {
        if (list.find(id) != null) {
            return list;
        }
        if (inboxList.find(id) != null) {
            return inboxList;
        }
        if (AppConfig.isNetworkType1() && secondaryList.find(id) != null) {
            return secondaryList;
        }
        return null;
    }

    /**
     * Only raises the flag; the rebuild happens on the next onShow, which runs reloadList under
     * the same monitor.
     */
    public final synchronized void requestRefresh() {
        needsRefresh = true;
    }

    /**
     * Rebuilds searchList from every folder in ConversationStore and shows at most maxVisible of
     * them. It keeps the row that was selected if its folder is still shown, then writes the
     * visible count into the label.
     */
    public final void reloadList() {
        String[] folders;
        // Example: 12 folders with maxVisible 10 gives shown = 10; 3 folders gives shown = 3. The
        // sort still runs over all folders, and only the first shown are used.
        int shown = (folders = ConversationStore.getFolders()).length < maxVisible ? folders.length : maxVisible;
        visibleCount = shown;
        ListItem[] items = new ListItem[shown];
        // The selected row's text is its folder key, compared below with each new row's folder to
        // restore the selection.
        String selected = searchList.getText();
        ListItem selectedItem = null;
        String[] sorted;
        if (!AppConfig.isNetworkType1()) {
            String[] keys = new String[folders.length];
            for (int i = 0; i < keys.length; i++) {
                // Larger timestamps give smaller keys: 1000 gives 9223372036854774807 and 2000
                // gives 9223372036854773807. So an ascending sort puts the most recent folder
                // first.
                keys[i] = String.valueOf(Long.MAX_VALUE - ConversationStore.keyStore.getTimestamp(folders[i]));
            }
            int[] order = StringUtil.sortIndices(keys, true);
            String[] ordered = new String[folders.length];
            for (int i = 0; i < order.length; i++) {
                ordered[i] = folders[order[i]];
            }
            sorted = ordered;
        } else {
            // On type 1 the folders are sorted by the contact display name taken from each folder,
            // not by time.
            String[] keys = new String[folders.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = context.connectionManager.buddyList.getDisplayName(ConversationStore.extractId(folders[i]));
            }
            int[] order = StringUtil.sortIndices(keys, true);
            String[] ordered = new String[folders.length];
            for (int i = 0; i < order.length; i++) {
                ordered[i] = folders[order[i]];
            }
            sorted = ordered;
        }
        for (int i = 0; i < shown; i++) {
            String folder = sorted[i];
            // The row label is the contact display name and the sort key is the row's position in
            // the sorted order, so the list keeps the order computed above.
            items[i] = ListItem.createEntry(rootForm, context.connectionManager.buddyList.getDisplayName(ConversationStore.extractId(folder)), ConversationStore.getIcon(folder), String.valueOf(i));
            items[i].key = folder;
            if (folder.equals(selected)) {
                selectedItem = items[i];
            }
        }
        // The list is cleared and filled in one step, after all rows are built, so the selection
        // lookup above ran against the old rows.
        searchList.clear();
        searchList.addItems(items);
        if (selectedItem != null) {
            searchList.setSelectedItem(selectedItem);
        }
        searchList.setLabel(Strings.format(1033, new String[]{Integer.toString(shown)}));
        rootForm.repaint();
    }

    /**
     * Each time the screen is shown, pendingOption is reset and a requested refresh runs; screen
     * points at rootForm after that.
     */
    public final void onShow() {
        System.gc();
        pendingOption = 0;
        if (needsRefresh) {
            synchronized (this) {
                reloadList();
                needsRefresh = false;
            }
        }
        screen = rootForm;
        AppBase.current.resetIdle();
    }

    /**
     * Unlike updateEntryIn, the online flag here is the buddy list's raw isOnline, without the
     * blocked and NOT_AVAILABLE adjustments.
     */
    private String makeKey(String id, String label) {
        return makeSortKey(id, label, context.connectionManager.buddyList.isOnline(id));
    }

    /**
     * Builds rank, then label, then id, with no separators. Example: online contact id "bob" with
     * alias "Bob" gives "0Bobbob", and callers lower-case it to "0bobbob"; the same contact
     * offline gives "1Bobbob".
     */
    private String makeSortKey(String id, String label, boolean online) {
        boolean blocked = context.connectionManager.buddyList.isBlocked(id);
        // rank 0 = online, 1 = offline, 2 = blocked; sorts online entries first
        int rank = 1;
        if (online) {
            rank = 0;
        }
        // Checked after online, so a blocked contact ranks 2 even when it is online.
        if (blocked) {
            rank = 2;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(rank);
        buffer.append(label).append(id);
        return buffer.toString();
    }

    /**
     * Adds every member of one group to that group's list, whatever its online or blocked state;
     * only setEntry moves entries on to inboxList or secondaryList. An unknown group does nothing.
     */
    public final void loadContact(String group) {
        int index;
        if ((index = indexOfContact(group)) < 0) {
            return;
        }
        ListItem list = contactLists[index];
        Vector vector = new Vector();
        // The vector is filled with Integer buddy-list positions, not ids; each one is turned into
        // an id and an alias below.
        context.connectionManager.buddyList.collectGroupMembers(group, vector);
        ListItem[] items = new ListItem[vector.size()];
        for (int i = 0; i != vector.size(); i++) {
            int position = ((Integer) vector.elementAt(i)).intValue();
            String id = context.connectionManager.buddyList.getId(position);
            String label;
            if (StringUtil.isBlank(label = context.connectionManager.buddyList.getAlias(position))) {
                label = id;
            }
            items[i] = ListItem.createEntry(rootForm, label, context.connectionManager.buddyList.getIcon(id), makeKey(id, label).toLowerCase());
            items[i].key = id;
        }
        // The counter grows by what addItems returns, not by the array length, so the label
        // matches the rows that were really added.
        contactCounts[index] += list.addItems(items);
        list.setLabel(Strings.format(1034, new String[]{Integer.toString(contactCounts[index])}));
        rootForm.repaint();
    }

    /**
     * Fills inboxList from the positions collectUngrouped returns and, on type 1, also fills
     * secondaryList. The repaint at the end covers both lists.
     */
    public final void loadInbox() {
        Vector vector = new Vector();
        context.connectionManager.buddyList.collectUngrouped(vector);
        ListItem[] items = new ListItem[vector.size()];
        for (int i = 0; i != vector.size(); i++) {
            int position = ((Integer) vector.elementAt(i)).intValue();
            String id = context.connectionManager.buddyList.getId(position);
            String label;
            if (StringUtil.isBlank(label = context.connectionManager.buddyList.getAlias(position))) {
                label = id;
            }
            items[i] = ListItem.createEntry(rootForm, label, context.connectionManager.buddyList.getIcon(id), makeKey(id, label).toLowerCase());
            items[i].key = id;
        }
        // addItems' return value drives the counter, the same rule loadContact follows.
        inboxCount += inboxList.addItems(items);
        inboxList.setLabel(Strings.format(1035, new String[]{Integer.toString(inboxCount)}));
        if (AppConfig.isNetworkType1()) {
            loadSecondary();
        }
        rootForm.repaint();
    }

    /**
     * Fills secondaryList from collectBlocked. It does not repaint on its own; loadInbox calls it
     * just before its repaint.
     */
    public final void loadSecondary() {
        Vector vector = new Vector();
        context.connectionManager.buddyList.collectBlocked(vector);
        ListItem[] items = new ListItem[vector.size()];
        for (int i = 0; i != vector.size(); i++) {
            int position = ((Integer) vector.elementAt(i)).intValue();
            String id = context.connectionManager.buddyList.getId(position);
            String label;
            if (StringUtil.isBlank(label = context.connectionManager.buddyList.getAlias(position))) {
                label = id;
            }
            items[i] = ListItem.createEntry(rootForm, label, context.connectionManager.buddyList.getIcon(id), makeKey(id, label).toLowerCase());
            items[i].key = id;
        }
        // The counter and label follow the same rule as the other load methods.
        secondaryCount += secondaryList.addItems(items);
        secondaryList.setLabel(Strings.format(1036, new String[]{Integer.toString(secondaryCount)}));
    }

    /**
     * Looks up the network's position in AppConfig.getAllowedTypes and returns the status icon at
     * that same index in Prefs.getStatusIcons.
     */
    public static final short getStyle(int network) {
        return Prefs.getStatusIcons()[AppContext.indexOf(AppConfig.getAllowedTypes(), network)];
    }

    /**
     * Recomputes the header after the network setting changes. The icon width shapes the text
     * width, and the network is then selected in AppConfig.
     */
    public final void updateHeader() {
        int offset = 0;
        int network;
        short style;
        Image icon;
        int width;
        // When the icon image cannot be loaded, 32 pixels are kept free for it, so the text width
        // still leaves room.
        if ((icon = StringUtil.loadImage(style = getStyle(network = AppConfig.getIntSetting((short) 7)))) != null) {
            width = icon.getWidth();
        } else {
            width = 32;
        }
        // The style is set before the text so the header's new icon and the fitted text match.
        headerItem.style = style;
        String text = buildHeaderText(width, network);
        headerItem.setText(text, AppConfig.isNetworkType2());
        AppConfig.selectNetwork(network);
    }

    /**
     * The header item has no item commands and returns null. A blocked contact gets
     * unblockCommand in place of blockCommand.
     */
    public final Command[] itemCommands(Item litem, FormScreen pform) {
        // The returned array is built from this vector in the order the elements are added, which
        // sets the order of the row's commands.
        Vector vector = new Vector();
        if (litem == headerItem) {
            return null;
        }
        // The row text is a folder key in the conversation list and a contact id in the roster
        // lists; an empty text gives an empty array rather than null.
        String row = ((ListItem) litem).getText();
        // Mode 2 in setting 106 hides block and unblock on conversation rows, and on roster rows
        // whose contact is in the buddy list.
        int mode = AppConfig.getIntSetting((short) 106);
        Command command = blockCommand;
        // Block or unblock is chosen once from the row text, and the same choice is used for both
        // the conversation list and the roster lists.
        if (row.length() > 0 && context.connectionManager.buddyList.isBlocked(row)) {
            command = unblockCommand;
        }
        if (litem == searchList) {
            if (row.length() > 0) {
                vector.addElement(openCommand);
                // Invitation rows get neither save nor delete, only open, info and block or
                // unblock.
                if (!ConversationStore.isInvitation(row)) {
                    vector.addElement(saveChatCommand);
                    vector.addElement(deleteChatCommand);
                }
                vector.addElement(infoCommand);
                if (2 != mode) {
                    vector.addElement(command);
                }
            }
        } else if (row.length() > 0) {
            // On type 1, chat is left out for inboxList rows, for the user's own login and for
            // blocked contacts; on other networks it is always offered.
            if (!AppConfig.isNetworkType1() || litem != inboxList && row.compareTo(AppConfig.getSetting((short) 101)) != 0 && !context.connectionManager.buddyList.isBlocked(row)) {
                vector.addElement(chatCommand);
            }
            vector.addElement(infoCommand);
            // renameCommand exists only when setting 119 is false, the same check the constructor
            // uses, so only a command that was created is offered here.
            if (!AppConfig.getBoolSetting((short) 119)) {
                vector.addElement(renameCommand);
            }
            vector.addElement(removeCommand);
            if (2 != mode || !context.connectionManager.buddyList.contains(row)) {
                vector.addElement(command);
            }
            if (!AppConfig.isNetworkType1() && litem == inboxList) {
                if (context.connectionManager.buddyList.isBlocked(row)) {
                    vector.addElement(directUnblockCommand);
                } else {
                    vector.addElement(directBlockCommand);
                }
            }
        }
        Command[] commands = new Command[vector.size()];
        vector.copyInto(commands);
        return commands;
    }

    /**
     * All command handling runs inside one try block; any exception ends the handling with no
     * message and no dismiss.
     */
    public final void handleCommand(Command command, Item litem, FormScreen pform) {
        try {
            // Checked first because the exit form sends its two commands to this same handler.
            if (command == FormScreen.selectCommand) {
                // Comes from the confirmExit form. It cancels the exit, queues an empty request
                // for dismiss, and sets loadPending so no sync alert is shown.
                pendingArgs = AppBase.packEmptyRequest();
                confirmingExit = false;
                loadPending = true;
                dismiss();
                return;
            }
            // Also sent by the exit form's other command, so that path and a plain row activation
            // both dispatch request type 14.
            if (command == FormScreen.itemCommand) {
                AppBase.current.dispatch(AppBase.packTypedRequest((short) 14, AppBase.packEmptyRequest()));
                return;
            }
            // On type 1 with no conversation folders, sign-out is dispatched at once; otherwise a
            // yes or no question asks first, and a yes comes back to onResult as 668.
            if (command == signOutCommand) {
                if (isListEmpty()) {
                    AppBase.current.dispatch(AppBase.current.dispatchRequest(false, "", "", null));
                    return;
                }
                DialogScreen dialog = new DialogScreen(context, this);
                dialog.initYesNo(null, Strings.get(1021), false, Strings.get(36), 668, false);
                dialog.dismiss();
                return;
            }
            if (command == FormScreen.closeCommand) {
                dismiss();
                return;
            }
            // Opens a numeric prompt whose answer comes back to onResult with code 0.
            if (command == sendImCommand) {
                DialogScreen dialog = new DialogScreen(context, this);
                dialog.initNumericPrompt(0, Strings.get(1032), "");
                dialog.dismiss();
                return;
            }
            if (command == helpCommand) {
                AppBase.current.dispatch(AppBase.packRequest((short) 12, AppBase.packEmptyRequest()));
                return;
            }
            // Setting 109 is the default group passed to the account tasks and to
            // handleItemCommand.
            String defaultGroup = AppConfig.getSetting((short) 109);
            ScreenCallback screenListener = null;
            // The status list arrives with the display request already stored in pendingArgs, so
            // the next dismiss of this screen dispatches it.
            if (command == statusCommand) {
                screenListener = showWithArgs(AppBase.packDisplayRequest(this));
            } else if (command == settingsCommand) {
                screenListener = createSettingsScreen();
            } else {
                if (command == historyCommand) {
                    AppBase.current.dispatch(AppBase.packListRequest(AppBase.packEmptyRequest()));
                    return;
                }
                if (command == addContactCommand) {
                    String query = "";
                    // The query is taken only from the conversation list. A leading "?" is
                    // removed, so "?alice" becomes "alice", and an id already in the buddy list
                    // clears the query.
                    if (rootForm.focusedItem == searchList) {
                        if ((query = ((ListItem) rootForm.focusedItem).getText()).startsWith("?")) {
                            query = query.substring(query.indexOf("?") + 1);
                        }
                        if (context.connectionManager.buddyList.indexOf(query) != -1) {
                            query = "";
                        }
                    }
                    String normalized = StringUtil.normalizeInput(query);
                    screenListener = new AccountTask(context, this, (short) 4, normalized, normalized, defaultGroup);
                } else {
                    // Sync resets the counters before the roster request with code 670, so
                    // onComplete can show the completion alert once updateCount falls to zero.
                    if (command == syncCommand) {
                        pendingOption = 1;
                        loadPending = false;
                        updateCount = 1;
                        context.connectionManager.requestRosterFor(null, this, 670);
                        // dismiss runs before the progress form is shown, so any stored
                        // pendingArgs are dispatched first.
                        dismiss();
                        FormScreen form = DialogScreen.buildInfoForm(null, Strings.get(1025), null, this);
                        AppBase.current.switchTo(form, AppContext.instance);
                        return;
                    }
                    // The acceptCommand and declineCommand from the invitation form go to the else
                    // branch, which sends the visibility answer. The one exception is cancel while
                    // the header is focused, which is treated like any other command.
                    if (command != acceptCommand && (command != declineCommand || isHeaderSelected())) {
                        if (pform == rootForm) {
                            if (isHeaderSelected()) {
                                // With the header focused, dismiss, back or select opens the same
                                // status list as statusCommand.
                                if (command == FormScreen.dismissCommand || command == FormScreen.backCommand || command == List.SELECT_COMMAND) {
                                    screenListener = showWithArgs(AppBase.packDisplayRequest(this));
                                }
                            } else {
                                Item focused;
                                String text;
                                // Only a non-empty ListItem row reaches handleItemCommand. When it
                                // handles nothing, this screen dismisses, except after save, which
                                // shows its own alert or dialog.
                                if ((focused = rootForm.focusedItem) != null && focused instanceof ListItem && (text = ((ListItem) focused).getText()).length() > 0) {
                                    if (!handleItemCommand(command, text, defaultGroup) && command != saveChatCommand) {
                                        dismiss();
                                    }
                                    return;
                                }
                            }
                        }
                    } else {
                        // The invitation form's answers are sent for the focused row's contact,
                        // and pendingName keeps that id for onComplete.
                        Item focused;
                        String text = ((ListItem) (focused = rootForm.focusedItem)).getText();
                        if (focused != null && text.length() > 0) {
                            String id = ConversationStore.extractId(text);
                            pendingName = id;
                            FormScreen form = DialogScreen.buildInfoForm(null, Strings.get(1025), null, this);
                            AppBase.current.switchTo(form, AppContext.instance);
                            // The tag is 675 for accept and 676 for decline, which onComplete uses
                            // to choose the follow-up.
                            context.connectionManager.sendPresenceAuth(id, command == acceptCommand, this, command == acceptCommand ? 675 : 676, false);
                            return;
                        }
                    }
                }
            }
            // A created screen has its dismiss called; with no screen, this screen's own dismiss
            // runs, which first dispatches any stored pendingArgs.
            if (screenListener != null) {
                screenListener.dismiss();
            } else {
                dismiss();
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * The first call shows the exit question with itemCommand and selectCommand; the second call,
     * while confirmingExit is still set, asks the context to exit.
     */
    public final void confirmExit() {
        if (confirmingExit) {
            confirmingExit = false;
            context.requestExit();
            return;
        }
        confirmingExit = true;
        String title = Strings.get(14);
        String prompt = Strings.get(1090);
        FormScreen form = DialogScreen.buildTwoCommandForm(title, prompt, FormScreen.itemCommand, FormScreen.selectCommand, this);
        AppBase.current.switchTo(form, AppContext.instance);
    }

    /**
     * args[1] is the contact id and args[2] the display name; on type 1 the domain is removed from
     * the id before an add task of type 4 starts with the full args array.
     */
    public final ScreenCallback createScreen(Object[] args) {
        String defaultGroup = AppConfig.getSetting((short) 109);
        String id = (String) args[1];
        String name = (String) args[2];
        if (AppConfig.isNetworkType1()) {
            id = AppConfig.stripDomain(id);
        }
        AccountTask accountTask;
        (accountTask = new AccountTask(context, this, (short) 4, id, name, defaultGroup, args)).dismiss();
        return accountTask;
    }

    /**
     * Returns true only on type 1 when there are no folders or the folder array is null; on every
     * other network it returns false.
     */
    public final boolean isListEmpty() {
        String[] folders = ConversationStore.getFolders();
        if (AppConfig.isNetworkType1() && (folders == null || folders.length <= 0)) {
            return true;
        }
        return false;
    }

    /**
     * The arguments are dispatched on the next dismiss. The list's result returns to onResult as
     * 666.
     */
    public final ScreenCallback showWithArgs(Object[] args) {
        this.pendingArgs = args;
        return AppContext.instance.createList(this, AppConfig.getIntSetting((short) 7), 666, true, true);
    }

    private ScreenCallback createSettingsScreen() {
        ConnectionSettingsForm screen;
        (screen = new ConnectionSettingsForm(AppContext.instance, this)).dismiss();
        return screen;
    }

    /**
     * Runs one row command for the focused row's text. Returns true when it opened or dispatched
     * something itself, and false when the caller should dismiss.
     */
    private boolean handleItemCommand(Command command, String text, String group) {
        ScreenCallback screenListener = null;
        String row = text;
        // The contact id is taken from the row text, so a conversation folder and a roster id both
        // become a plain id for the buddy-list calls.
        String id = ConversationStore.extractId(text);
        String name = context.connectionManager.buddyList.getDisplayName(id);
        String[] groups;
        // A blank group falls back to the first group listsOf returns, and stays blank when the
        // contact belongs to no group.
        if (StringUtil.isBlank(group) && (groups = context.connectionManager.buddyList.listsOf(id)) != null && groups.length > 0) {
            group = groups[0];
        }
        // Chat, open, select and back go to the open branch further down; every other command is
        // handled here.
        if (command != chatCommand && command != openCommand && command != List.SELECT_COMMAND && command != FormScreen.backCommand) {
            if (command == saveChatCommand) {
                boolean allowed;
                // Saving is allowed only while HistoryScreen.log holds more than this contact's
                // count in ConversationStore; otherwise error 1087 is shown.
                if (HistoryScreen.log.count() > ConversationStore.getCount(id)) {
                    allowed = true;
                } else {
                    allowed = false;
                }
                if (allowed == false) {
                    DialogScreen.showTimedAlert(null, Strings.get(1087), AlertType.ERROR, -2, this);
                } else if (ConversationStore.getEntries(id).length < 1) {
                    DialogScreen.showTimedAlert(null, Strings.get(12), AlertType.ERROR, -2, this);
                } else {
                    // The file dialog's answer returns to onResult with code 699, and the saved
                    // folder is then the focused row's text.
                    String displayName = context.connectionManager.buddyList.getDisplayName(id);
                    ConversationScreen.showFileDialog(context, this, id, displayName, 699);
                }
            } else {
                // The delete dialog answers with 667, and pendingFolder holds the id for that
                // answer.
                if (command == deleteChatCommand) {
                    DialogScreen dialog = new DialogScreen(context, this);
                    dialog.initYesNo(null, Strings.get(1083), false, Strings.get(36), 667, false);
                    pendingFolder = id;
                    dialog.dismiss();
                    return true;
                }
                if (command == infoCommand) {
                    InfoScreen info = createInfoScreen(id);
                    AppBase.current.switchTo(info, AppContext.instance);
                    return true;
                }
                // Direct block and unblock run only when setting 135 is false. They send allow or
                // deny, update the local blocked flag, alert, and move the row with setEntry.
                if ((command == directBlockCommand || command == directUnblockCommand) && !AppConfig.getBoolSetting((short) 135)) {
                    boolean blocked = false;
                    if (command == directUnblockCommand) {
                        context.connectionManager.sendAllowBuddy(id, null, 0, false);
                    } else {
                        blocked = true;
                        context.connectionManager.sendDenyBuddy(id, null, 0, false);
                    }
                    // The local flag is set right after the request is sent, so setEntry can place
                    // the row using the new state.
                    context.connectionManager.buddyList.setBlocked(id, blocked);
                    DialogScreen.showAlert(blocked ? Strings.format(1, null) : Strings.format(0, null), AlertType.CONFIRMATION, this);
                    setEntry(id, group);
                    return true;
                }
                if (command == blockCommand) {
                    screenListener = new AccountTask(context, this, (short) 1, id, name, group);
                } else if (command == unblockCommand) {
                    screenListener = new AccountTask(context, this, (short) 2, id, name, group);
                } else if (command == removeCommand) {
                    // On type 1, removing a contact that is not blocked uses task 6; every other
                    // case uses task 3.
                    screenListener = new AccountTask(context, this, AppConfig.isNetworkType1() && !context.connectionManager.buddyList.isBlocked(id) ? (short) 6 : (short) 3, id, name, group);
                } else if (command == renameCommand) {
                    screenListener = new AccountTask(context, this, (short) 5, id, name, group);
                } else if (command == acceptCommand || command == declineCommand) {
                    String contactId = ConversationStore.extractId(id);
                    context.connectionManager.sendPresenceAuth(contactId, command == acceptCommand, null, pendingOption, false);
                    ConversationStore.remove(id);
                    ConversationStore.updateState(ConversationStore.hasItems(null) || ConversationStore.count() > 0);
                    requestRefresh();
                    if (!AppConfig.isNetworkType2() || command != acceptCommand || context.connectionManager.buddyList.contains(contactId)) {
                        dismiss();
                        return true;
                    }
                    screenListener = new AccountTask(context, this, (short) 4, contactId, contactId, group);
                }
            }
        } else {
            // The first invitation opened creates the accept and decline commands, and later
            // invitations reuse the same instances.
            if (ConversationStore.isInvitation(row)) {
                if (acceptCommand == null) {
                    acceptCommand = rootForm.addPrimaryIdCommand(45);
                    declineCommand = rootForm.addIdCommand(44);
                }
                Font font = StringUtil.getSmallFont();
                String shown = id;
                // The id is truncated so it fits the screen width less 12 pixels before it goes
                // into the prompt.
                if (font.stringWidth(shown) > ScreenRenderer.getScreenWidth() - 12) {
                    shown = FormScreen.truncateText(font, shown, ScreenRenderer.getScreenWidth() - 12);
                }
                AppBase.current.switchTo(DialogScreen.buildTwoCommandForm(Strings.get(24), Strings.format(1038, new String[]{shown}), acceptCommand, declineCommand, this), AppContext.instance);
                return true;
            }
            Item focused = rootForm.focusedItem;
            // addable is 1 for a contact in the buddy list who is offline; with blocked it picks
            // the flag passed with the text request below.
            int addable = !context.connectionManager.buddyList.isOnline(id) && context.connectionManager.buddyList.contains(id) ? 1 : 0;
            boolean blocked = context.connectionManager.buddyList.isBlocked(id);
            // On network type 1, a blocked or offline contact opened from the recent list or via
            // openCommand gets a text request whose flag reflects an offline contact.
            if (AppConfig.isNetworkType1() && (focused == searchList || command == openCommand) && (blocked || addable != 0)) {
                AppBase.current.dispatch(AppBase.packTextRequest(id, name, false, !blocked && addable != 0, AppBase.packEmptyRequest()));
                return true;
            }
            // On type 1, chat is refused for inboxList rows, for the user's own login and for
            // blocked contacts. secondaryList rows never open a chat, and in those cases the
            // caller dismisses.
            if ((!AppConfig.isNetworkType1() || focused != inboxList && ((ListItem) focused).getText().compareTo(AppConfig.getSetting((short) 101)) != 0 && (focused != inboxList || !context.connectionManager.buddyList.isBlocked(id)))
                    && focused != secondaryList) {
                AppBase.current.dispatch(AppBase.packTextRequest(id, name, false, false, AppBase.packEmptyRequest()));
                return true;
            }
        }
        if (screenListener != null) {
            screenListener.dismiss();
            return true;
        }
        return false;
    }

    public final void lookupFocused() {
        String text = ((ListItem) rootForm.focusedItem).getText();
        context.connectionManager.buddyList.indexOf(text);
    }

    /**
     * Builds a read-only info form. Network type 0 gets no display-name row, and the presence and
     * client rows appear only when the id is in the buddy list.
     */
    private InfoScreen createInfoScreen(String text) {
        String id = ConversationStore.extractId(text);
        int position = context.connectionManager.buddyList.indexOf(id);
        FormScreen form;
        (form = DialogScreen.buildTextForm(Strings.get(1029), null, FormScreen.dismissCommand, this)).centerImageIndex = -1;
        form.setFullScreen(false);
        if (!AppConfig.isNetworkType0()) {
            addField(form, Strings.get(1024), context.connectionManager.buddyList.getDisplayName(id));
        }
        addField(form, AppConfig.isNetworkType1() ? Strings.get(62) : Strings.get(1023), id);
        if (position != -1) {
            String status = context.connectionManager.buddyList.formatPresence(context.connectionManager.buddyList.isOnline(id), context.connectionManager.buddyList.getStatusMessage(id));
            short icon = context.connectionManager.buddyList.getIcon(id);
            addIconField(form, Strings.get(28), status, icon);
            addField(form, Strings.get(15), Prefs.describeClient(context.connectionManager.buddyList.clientTypeAt(position), context.connectionManager.buddyList.isOnline(id)));
        }
        return form;
    }

    private void addField(FormScreen form, String label, String value) {
        addIconField(form, label, value, -1);
    }

    /**
     * Appends a label row and then the value. With an icon, a spacer and the icon come first and
     * the value text does not wrap; the value width is getWidth2() minus 13.
     */
    private void addIconField(FormScreen form, String label, String value, int icon) {
        boolean wrap = true;
        form.appendItem(ListItem.createLabel(form, label, false, true, -1, true, false));
        if (icon != -1) {
            form.appendItem(ListItem.createLabel(form, " ", false, false, -1, false, true));
            form.appendItem(ListItem.createIcon(form, icon, null, 0, 1, false, false, true));
            wrap = false;
        }
        form.addItem(ListItem.createText(form, value, StringUtil.getSmallFont(), false, 255, true, false, wrap, form.getWidth2() - 5 - 8, false), true);
    }

    /**
     * Removes the folder from the store first and then its row, so a later reloadList does not
     * bring the row back.
     */
    public final void queueRemoval(String id) {
        ConversationStore.remove(id);
        removeItem(id, false);
    }

    /**
     * Invitation rows are found under "?" plus the id. The count drops only when a row was found,
     * and a refresh is requested either way.
     */
    public final void removeItem(String id, boolean invitation) {
        ListItem item;
        if (invitation) {
            item = searchList.find(new StringBuffer().append("?").append(id).toString());
        } else {
            item = searchList.find(id);
        }
        if (item != null) {
            visibleCount--;
            String count = Integer.toString(visibleCount);
            searchList.remove(item);
            searchList.setLabel(Strings.format(1033, new String[]{count}));
        }
        requestRefresh();
        rootForm.repaint();
    }

    /**
     * Handles every dialog answer by code. Code 666 with a cancelled or null answer does nothing,
     * while other unmatched answers dismiss this screen.
     */
    public final void onResult(String reason, int count, int okCancel, boolean isYesNo) {
        // 0 is the numeric prompt opened by sendImCommand. A confirmed entry is normalized, gets a
        // list suffix on network type 1, and has the domain stripped when it starts with one of
        // the checked prefixes.
        if (okCancel == 0) {
            if (isYesNo) {
                String name;
                // The typed name is normalized before any network-specific change is made to the
                // id.
                String id = StringUtil.normalizeInput(name = AppConfig.getNormalizedName(reason));
                if (AppConfig.isNetworkType1()) {
                    // On type 1 the list item for the chosen index count is appended to the id.
                    id = new StringBuffer().append(id).append(AppConfig.getListItem(count)).toString();
                }
                if (AppConfig.isNetworkType2()) {
                    String domain;
                    if ((domain = AppConfig.getDomain(id)).startsWith("yahoo.")) {
                        id = AppConfig.getLocalPart(id);
                    }
                } else {
                    String domain;
                    // On type 0, ids whose domain starts with "aol.com" or "aim.com" are reduced
                    // to getLocalPart; on type 2 the same applies to domains starting with
                    // "yahoo.".
                    if (AppConfig.isNetworkType0() && ((domain = AppConfig.getDomain(id)).startsWith("aol.com") || domain.startsWith("aim.com"))) {
                        id = AppConfig.getLocalPart(id);
                    }
                }
                // On type 1 the user cannot message their own login, and gets an error form with
                // strings 76 and 77.
                if (AppConfig.isNetworkType1() && id.compareTo(AppConfig.getSetting((short) 101)) == 0) {
                    FormScreen form = DialogScreen.buildTextForm(Strings.get(76), Strings.get(77), FormScreen.dismissCommand, this);
                    AppBase.current.switchTo(form, AppContext.instance);
                    return;
                }
                // On type 1, an offline contact that is in the buddy list and not blocked gets
                // error form 59 instead of a chat.
                if (AppConfig.isNetworkType1() && context.connectionManager.buddyList.contains(id) && !context.connectionManager.buddyList.isBlocked(id) && !context.connectionManager.buddyList.isOnline(id)) {
                    FormScreen form = DialogScreen.buildTextForm(Strings.get(76), Strings.get(59), FormScreen.dismissCommand, this);
                    AppBase.current.switchTo(form, AppContext.instance);
                    return;
                }
                AppBase.current.dispatch(AppBase.packTextRequest(id, id, false, false, AppBase.packEmptyRequest()));
                return;
            }
            dismiss();
            return;
        }
        if (okCancel == 666) {
            // A status chosen in the list is applied by index and the header is redrawn to show
            // the new icon and label.
            if (isYesNo && reason != null) {
                AppContext.instance.applyStatus(count, null, true, null, 0);
                updateHeader();
                return;
            }
        } else {
            if (okCancel == 699) {
                // The focused row is read when the answer arrives, not when the dialog opened, so
                // the focus must not change in between.
                String selected = ((ListItem) rootForm.focusedItem).getText();
                if (isYesNo && reason != null) {
                    ConversationStore.save(selected, reason, this, HistoryScreen.log);
                    return;
                }
                dismiss();
                return;
            }
            // A confirmed deletion removes pendingFolder's conversation and row, then shows a
            // confirmation.
            if (isYesNo && okCancel == 667) {
                queueRemoval(pendingFolder);
                DialogScreen.showAlert(Strings.get(2), AlertType.CONFIRMATION, this);
                return;
            }
            if (isYesNo && okCancel == 668) {
                AppBase.current.dispatch(AppBase.current.dispatchRequest(false, "", "", null));
                return;
            }
            dismiss();
        }
    }

    /**
     * Handles server responses. The tag must be an Integer request code; any type other than 0
     * goes straight to onError.
     */
    public final void onComplete(int type, String message, ServerResponse source, Object tag) {
        int requestId = ((Integer) tag).intValue();
        ServerResponse request = source;
        if (type == 0) {
            if (requestId != 670) {
                // Codes other than 670, 675 and 676 are ignored; the message string is built and
                // dropped.
                if (requestId != 675 && requestId != 676) {
                    new StringBuffer().append("error code received while in main window ").append(source.statusCode())
                            .toString();
                    return;
                }
                if (source != null) {
                    String code;
                    // A missing or failed status code, or a blank pendingName, shows error 11 and
                    // keeps the invitation row.
                    if ((code = request.statusCode()) == null || !AppConfig.isSuccessCode(code) || StringUtil.isBlank(pendingName)) {
                        AppContext.showTypedAlert(Strings.get(11), AlertType.ERROR);
                    } else {
                        // On success the invitation folder "?" plus pendingName and its row are
                        // removed before the follow-up for accept or decline.
                        ConversationStore.remove(new StringBuffer().append("?").append(pendingName).toString());
                        removeItem(pendingName, true);
                        ConversationStore.updateState(ConversationStore.hasItems(null) || ConversationStore.count() > 0);
                        // Decline path (676): on type 2, a sender who is not a contact starts task
                        // 1 with the extra true flag, a contact gets alert 1107, and other
                        // networks dismiss the main screen.
                        if (requestId != 675) {
                            if (AppConfig.isNetworkType2()) {
                                if (!context.connectionManager.buddyList.contains(pendingName)) {
                                    String defaultGroup = AppConfig.getSetting((short) 109);
                                    new AccountTask(context, context.mainScreen, (short) 1, pendingName, pendingName, defaultGroup, true).dismiss();
                                    return;
                                }
                                AppContext.showTypedAlert(Strings.format(1107, new String[]{pendingName}), AlertType.CONFIRMATION);
                                return;
                            }
                            context.mainScreen.dismiss();
                            return;
                        }
                        // The accept path (675): a sender who is not yet a contact starts task 9
                        // on type 1 or task 4 on type 2. A type 2 contact gets a confirmation
                        // alert, and other networks go back to the main list.
                        if (AppConfig.isNetworkType1() && !context.connectionManager.buddyList.contains(pendingName)) {
                            String defaultGroup = AppConfig.getSetting((short) 109);
                            new AccountTask(context, context.mainScreen, (short) 9, pendingName, pendingName, defaultGroup).dismiss();
                            return;
                        }
                        if (AppConfig.isNetworkType2()) {
                            if (!context.connectionManager.buddyList.contains(pendingName)) {
                                String defaultGroup = AppConfig.getSetting((short) 109);
                                new AccountTask(context, context.mainScreen, (short) 4, pendingName, "", defaultGroup).dismiss();
                                return;
                            }
                            AppContext.showTypedAlert(Strings.format(1050, new String[]{pendingName}), AlertType.CONFIRMATION);
                            return;
                        }
                        context.mainScreen.dismiss();
                    }
                }
                return;
            }
            String code;
            // Roster response (670): each success passes the response to onPresence and lowers
            // updateCount.
            if (AppConfig.isSuccessCode(code = source.statusCode())) {
                AppContext.instance.connectionManager.onPresence(source);
                updateCount--;
                // Example: sync sets updateCount to 1, the first success lowers it to 0 and alert
                // 1005 shows unless loadPending is set. With setting 14 false the alert shows on
                // every success.
                if (!loadPending && (updateCount == 0 || !AppConfig.getBoolSetting((short) 14))) {
                    DialogScreen.showAlert(Strings.get(1005), AlertType.INFO, this);
                }
                return;
            }
            // A failure code starting with "6" is dispatched with its description; other failures
            // go to onError.
            if (code.startsWith("6")) {
                AppBase.current.dispatch(AppBase.current.dispatchRequest(true, code, request.description(), null));
                return;
            }
        }
        onError();
    }

    private boolean isHeaderSelected() {
        if (rootForm.focusedItem == headerItem) {
            return true;
        }
        return false;
    }

    /**
     * Overrides the base dismiss so any stored pendingArgs are dispatched once instead.
     */
    public final void dismiss() {
        // pendingArgs is cleared before dispatching, so a re-entrant dismiss falls through to the
        // default behaviour instead of dispatching the same request twice.
        if (this.pendingArgs != null) {
            Object[] args = this.pendingArgs;
            this.pendingArgs = null;
            AppBase.current.dispatch(args);
            return;
        }
        super.dismiss();
    }

    /**
     * Drains pendingRemovals from the end, at most five keys per call. Returns false only when the
     * queue was already empty. Painting is turned off for the batch and turned back on in finally,
     * even after an early return or a swallowed exception; a key is taken off the queue before it
     * is applied, so one that throws is not tried again on every call.
     */
    public final boolean needsTick() {
        try {
            // The size is read before either lock is taken; an empty queue returns false and
            // leaves painting unchanged.
            if (pendingRemovals.size() == 0) {
                return false;
            }
            rootForm.paintDisabled = true;
            // Lock order is pendingRemovals first, then rootForm.lock. Any other code that
            // takes both locks must use the same order, or the two can deadlock.
            synchronized (pendingRemovals) {
                synchronized (rootForm.lock) {
                    // The folder list is read once per batch and shared by every key drained in
                    // it.
                    String[] folderRows = ConversationStore.getFolders();
                    int processed = 0;
                    // Example: seven queued keys take two calls. The first handles five and
                    // returns true early, and the second handles two and then reaches the reload
                    // check.
                    for (int i = pendingRemovals.size() - 1; i >= 0; i--) {
                        String key = (String) pendingRemovals.elementAt(i);
                        pendingRemovals.removeElement(key);
                        // A null group updates the contact in every group it belongs to.
                        setEntry(key, null);
                        // Only type 1 checks whether a conversation row's label still matches the
                        // contact's display name.
                        if (AppConfig.isNetworkType1()) {
                            for (int j = 0; j < folderRows.length; j++) {
                                ListItem row;
                                if (ConversationStore.extractId(folderRows[j]).equals(key)
                                        && (row = searchList.find(folderRows[j])) != null
                                        && !context.connectionManager.buddyList.getDisplayName(key).equals(row.label)) {
                                    nameChanged = true;
                                }
                            }
                        }
                        // process at most five entries per call
                        if (++processed > 4) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            rootForm.paintDisabled = false;
        }
        // Reached only when the queue emptied within this call, because the early return above
        // skips the reload; a change seen in an earlier batch is still in nameChanged.
        if (AppConfig.isNetworkType1() && nameChanged) {
            nameChanged = false;
            reloadList();
        }
        // True even when this call emptied the queue; only the next call, finding it empty,
        // returns false.
        return true;
    }

    /**
     * Uses the same lock that needsTick holds while draining the queue.
     */
    public final void queueUpdate(String key) {
        // Takes only the queue lock, so it waits while needsTick is draining a batch.
        synchronized (pendingRemovals) {
            pendingRemovals.addElement(key);
        }
    }
}
