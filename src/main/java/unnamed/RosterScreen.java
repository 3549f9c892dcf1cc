/*
 * Builds the contact list screen from EntryRegistry's sorted entries and routes its commands to
 * the Gmobi instance. Each row is one RosterItem, with text from getDisplayLine() and an icon
 * chosen by its displayCode. The rows and the items Vector are filled once, in the constructor, in
 * the same order, so a selected row index is also the index of its RosterItem. Selecting a row
 * opens a chat with that item's jid, and each other command calls one Gmobi method.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import net.lorvezo.gmobi.Gmobi;

/*
    This class is the main screen after login: the sorted roster, one row per contact.
 */

public final class RosterScreen extends List implements CommandListener {

    private Gmobi gmobi;
    private Vector items;

    private Command statusCommand = new Command("Set status", Command.SCREEN, 2);
    private Command contactsCommand = new Command("Manage contacts", Command.SCREEN, 3);
    private Command checkEmailCommand = new Command("Check email", Command.SCREEN, 4);
    private Command readEmailCommand = new Command("Read email", Command.SCREEN, 5);
    private Command oldChatsCommand = new Command("Old chats", Command.SCREEN, 6);
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);

    public RosterScreen(Gmobi gmobi) {
        super("Contacts", List.IMPLICIT);
        this.gmobi = gmobi;

        // The Vector is kept as a field because commandAction maps the selected index back into
        // it; appending rows in this same loop keeps row i and element i the same item.
        items = EntryRegistry.getInstance().getSortedEntries();
        for (int i = 0; i < items.size(); i++) {
            RosterItem item = (RosterItem) items.elementAt(i);
            this.append(item.getDisplayLine(), AppResources.getInstance().getIcon(item.displayCode));
        }

        this.addCommand(statusCommand);
        this.addCommand(contactsCommand);
        this.addCommand(checkEmailCommand);
        this.addCommand(readEmailCommand);
        this.addCommand(oldChatsCommand);
        this.addCommand(exitCommand);
        // Without a listener the commands still show but do nothing.
        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // getSelectedIndex() is -1 when the list is empty, so the index check keeps elementAt from
        // being called with -1.
        if (c == List.SELECT_COMMAND && getSelectedIndex() >= 0) {
            gmobi.doChat(((RosterItem) items.elementAt(getSelectedIndex())).jid);
        } else if (c == statusCommand) {
            gmobi.showStatusUI();
        } else if (c == contactsCommand) {
            gmobi.showInviteUI();
        } else if (c == checkEmailCommand) {
            gmobi.checkEmails();
        } else if (c == readEmailCommand) {
            gmobi.showEmails();
        } else if (c == oldChatsCommand) {
            gmobi.showOldChats();
        } else if (c == exitCommand) {
            gmobi.exit();
        }
    }
}
