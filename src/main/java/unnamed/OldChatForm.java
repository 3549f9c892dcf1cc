/*
 * Shows one saved chat as read-only text. The text is fetched from the settings store under the
 * chat's name, and the name is also the form's title. Back returns to the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import net.lorvezo.gmobi.Gmobi;

public final class OldChatForm extends Form implements CommandListener {
	
	private Gmobi gmobi;
	public StringItem messageItem;
	public Command backCommand = new Command("Back", Command.BACK, 1);

    public OldChatForm( String chatName, Gmobi gmobi) {
        super( chatName);
        
        this.gmobi = gmobi;
        DataStore ds = DataStore.getInstance();
        // item with fixed label and value
        messageItem = new StringItem( "Your old chat: \n", ds.getSetting(chatName));

        this.append( messageItem);
        this.addCommand( backCommand);
        this.setCommandListener( this);
    }
    
    public final void commandAction( Command command, Displayable displayable) {
        if( command == backCommand) {
            gmobi.backScreen();
        }
    }
}
