/*
 * Callbacks a FormScreen makes into its listener: handleCommand runs a chosen command,
 * itemCommands supplies the focused item's extra commands, and needsTick is polled on each tick.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Listener of a FormScreen: runs its commands, adds the commands of the focused item, hears item
 * changes and tells on each form tick whether the soft keys need rebuilding.
 */
public interface CommandListener {
    void handleCommand(Command command, Item item, FormScreen form);

    /**
     * Null, and null slots, are allowed.
     */
    Command[] itemCommands(Item item, FormScreen form);

    void onItemChanged(Item item, FormScreen form);

    boolean needsTick();
}
