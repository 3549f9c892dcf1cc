/*
 * Works out a default save name from the contact's login and the current clock when the form is
 * built. On Save, it passes the field's text and the chat's stored lines, joined, to saveChatToDB,
 * and then goes back a screen. Back leaves without saving.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.lorvezo.gmobi.Gmobi;

/**
 * Form that proposes a default name for saving a chat and hands the entered name plus the chat's
 * text to Gmobi.saveChatToDB.
 */
public final class SaveChatForm extends Form implements CommandListener {
	
	private Gmobi gmobi;
	
	public TextField chatNameField;
	
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command saveCommand = new Command("Save", Command.SCREEN, 2);
	
    /**
     * Key used to look up the chat's lines in the store; it must contain '@' for the default name
     * to be built.
     */
    public String chatName;
   
    private String[] months = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

    public SaveChatForm(Gmobi gmobi, String chatName) {
        super("Save chat");
    
        this.gmobi = gmobi;
        this.chatName = chatName;
        
        // The default name can be edited before saving.
        chatNameField = new TextField("Chat name:", buildDefaultName(), 100, TextField.ANY);
        append(chatNameField);
        
        this.addCommand(saveCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);

    }
    
    public final void commandAction(Command command, Displayable d) {
    	if(command == saveCommand) {
    	    String chatNameTF = chatNameField.getString();
    	    LineList chat = DataStore.getInstance().getContact(chatName);
    	    // A chat with no stored lines is saved as empty text rather than being skipped.
    	    gmobi.saveChatToDB( chatNameTF, chat == null ? "" : chat.joinLines());
    		gmobi.backScreen();
    	} else if(command == backCommand) {
    		gmobi.backScreen();
    	}
    }
    
    /**
     * Produces login_DDMONYYYY_HH:MM:SS, where login is the text before '@'. Each one-digit number
     * is zero-padded, so day 7 gives "07".
     */
    private String buildDefaultName() {
    	StringBuffer sb = new StringBuffer();
        
    	sb.append( chatName.substring( 0, chatName.indexOf("@")));
    	sb.append("_");
    	String value;
    	Calendar cal = Calendar.getInstance();
    	// get the day of the month
    	value = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
    	if (value.length() < 2) { 
    		value = "0" + value;
    	}
    	sb.append(value);
    	// get abbreviated name of the month
    	sb.append( months[cal.get(Calendar.MONTH)]);
    	// get year
    	value = Integer.toString(cal.get(Calendar.YEAR)); 
    	// A four-digit year is appended unchanged.
    	if (value.length() < 2) { 
    		value = "0" + value;
    	}
    	sb.append(value);
    	sb.append("_");
    	// get the hour
    	value = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
    	if (value.length() < 2) { 
    		value = "0" + value;
    	}
    	sb.append(value);        
    	sb.append(":");
    	// get the minute
    	value = Integer.toString( cal.get(Calendar.MINUTE));
    	if (value.length() < 2) { 
    		value = "0" + value;
    	}
    	sb.append(value);
    	sb.append(":");
    	// get the second
    	value = Integer.toString( cal.get(Calendar.SECOND));
    	if (value.length() < 2) { 
    		value = "0" + value;
    	}
    	sb.append(value);
    	return sb.toString();
    }
}
