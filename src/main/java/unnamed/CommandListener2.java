/*
 * Single callback that passes the chosen command together with the item that was focused.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Receives the commands of an item that is focused on a Display2 screen.
 */
public interface CommandListener2 {
	public void commandAction(Command c, BaseItem2 item);
}
