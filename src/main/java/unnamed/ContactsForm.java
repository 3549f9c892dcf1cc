/*
 * Lets the user type a contact address and either send a subscription for it or remove it through
 * the session, or go back to the roster. Each command reads the field's current text, trimmed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.lorvezo.gmobi.Gmobi;

public final class ContactsForm extends Form implements CommandListener {
	
	private Gmobi gmobi;
	
	public TextField emailField;
	
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command addContactCommand = new Command("Add a contact", Command.SCREEN, 2);
	private Command deleteContactCommand = new Command("Delete a contact", Command.SCREEN, 2);

    public ContactsForm(Gmobi gmobi) {
        super("Manage contacts");
    
       this.gmobi = gmobi;
       
       emailField = new TextField("Enter contact's complete email address:", "", 100, TextField.ANY);   
       append(emailField);
 
        this.addCommand(addContactCommand);
        this.addCommand(deleteContactCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);     
    }
    /**
     * The three checks are independent ifs, but a command object matches at most one of them.
     */
    public final void commandAction(Command command, Displayable d) {
    	if(command == addContactCommand) {
    		// Trimming drops leading and trailing spaces typed around the address before it
    		// reaches the session.
    		gmobi.session.sendSubscribe(emailField.getString().trim());
    	}
        if(command == deleteContactCommand) {
        	gmobi.session.removeContact(emailField.getString().trim());
    	}
    	if(command == backCommand) {
    		gmobi.showRosterList();
    	}
    }
}
