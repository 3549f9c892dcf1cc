/*
 * Lists the names of saved chats, taken from the settings store's keys. Read opens the selected
 * one through readOldChat. Delete removes it from the store and then calls showOldChats, so the
 * list is redisplayed after the removal. Back goes to the roster.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import net.lorvezo.gmobi.Gmobi;

public final class OldChatsList extends List implements CommandListener {
	
	private Gmobi gmobi;
	
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command readCommand = new Command("Read", Command.SCREEN, 2);
	private Command deleteCommand = new Command("Delete", Command.SCREEN, 3);

    public OldChatsList(Gmobi gmobi) {
        super("Your old chats", List.IMPLICIT);

        this.gmobi = gmobi;

        this.addCommand(backCommand);
        this.addCommand(readCommand);
        this.addCommand(deleteCommand);
        
        DataStore ds = DataStore.getInstance();
        // add chat name to list
        Enumeration chats = ds.getSettingKeys();
        // Names are appended in the store's key order; the list holds no icons.
        while ( chats.hasMoreElements() ) {
            String chatName = (String) chats.nextElement();
            this.append(chatName, null);
        }
        this.setCommandListener(this);
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        // getSelectedIndex is -1 on an empty list, so read and delete do nothing until an entry
        // exists.
        if( command == readCommand && this.getSelectedIndex() >= 0 ) {
            String selectedChatName = this.getString(this.getSelectedIndex());
            gmobi.readOldChat(selectedChatName);
        } else if (command == deleteCommand && this.getSelectedIndex() >= 0) {
            String selectedChatName = this.getString(this.getSelectedIndex());
            DataStore ds = DataStore.getInstance();
            ds.removeSetting(selectedChatName);
            // This list was filled only in its constructor, so the list is shown again through
            // showOldChats after the store changes.
            gmobi.showOldChats();
        } else if (command == backCommand) {
            gmobi.showRosterList();
        }
    }
}
