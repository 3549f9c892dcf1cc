/*
 * Shows one chat at a time in a single shared form. A ChatItem pager at the top switches between
 * chats, an input field follows, and a text item with that chat's messages comes last. open()
 * reuses the one instance and re-syncs the pager from the contact store each time. The pager's
 * positions follow the order of contact keys kept in chatNames. Moving the pager calls
 * itemStateChanged, then selectPage, then showMessages, and that path updates currentChat, the
 * shared value that send, save and close act on.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import net.lorvezo.gmobi.Gmobi;

public final class ChatForm extends Form implements
		CommandListener, ItemStateListener {
	
	/**
	 * Created on the first open() call and reused afterwards, so the pager, input field and
	 * commands are built only once.
	 */
	private static ChatForm instance = null;
    private static ChatItem pager;
    /**
     * After open() or the constructor this is never below 1. It is handed to the pager as an
     * exclusive upper bound.
     */
    private static int pageCount = 0; // number of entries
    /**
     * Position i here is pager position i, so the list must be rebuilt whenever the contact set
     * may have changed.
     */
    private static Vector chatNames = new Vector();

	public TextField inputField;
	public StringItem infoItem;
	
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command sendCommand = new Command("Send", Command.SCREEN, 2);
	private Command saveCommand = new Command("Save chat...", Command.SCREEN, 4);
	private Command closeCommand = new Command("Close chat", Command.SCREEN, 5);
	
	/**
	 * Static, so it outlives form switches; send, save and close all use whichever chat was last
	 * opened or paged to.
	 */
	private static String currentChat;

	/**
	 * Returns the single ChatForm and refreshes its pager
	 * for the given chat.
	 */
	public static ChatForm open(String chatName) {

		if( instance==null ) {
			instance = new ChatForm(chatName);
		}
		
		// BEFORE fetching chat names
		// get the number of chats, where each chat must show up
		DataStore ds = DataStore.getInstance();
		pageCount = ds.getContactCount();
		// With no contacts the pager still gets one page: 0 becomes 1, which ChatItem turns into
		// the range 0..0.
		if(pageCount==0) {
			pageCount = 1;
		}
		
        ChatForm.currentChat = chatName;
        // reload chat names first!
        loadChatNames();
        
        // A chat name missing from the current keys falls back to the first page instead of
        // passing -1 to the pager.
        int selected = chatNames.indexOf(chatName);
        if(selected==-1) { selected = 0; }
        
		pager.update(0, pageCount, selected, chatName);
		return instance;
	}

	/**
	 * Built only through open(); it does the same count-and-select work as open() before the pager
	 * exists.
	 */
	private ChatForm(String chatName) {
		super("Chat");
		
		ChatForm.currentChat = chatName;
        // reload chat names first!
        loadChatNames();
        
		try {
			pager = new ChatItem();
			// get the number of chats, where each chat must show up
			DataStore ds = DataStore.getInstance();
			pageCount = ds.getContactCount();
			if(pageCount==0) {
				pageCount = 1;
			}

	        int selected = chatNames.indexOf(chatName);
	        if(selected==-1) { selected = 0; }
			
			pager.update(0, pageCount, selected, chatName);

		} catch (IOException ioe) {
		}
		// The pager is appended first, at index 0, and the input field second, at index 1;
		// showMessages relies on this layout when it deletes items.
		this.append(pager);
		
		// inputField removed by showMessages()
		inputField = new TextField("", "", 1000, TextField.ANY);
		this.append(inputField);

		this.addCommand(sendCommand);
		this.addCommand(saveCommand);
		this.addCommand(closeCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
		this.setItemStateListener(this);
	}

	private static void loadChatNames() {
        // store chat names
        DataStore ds = DataStore.getInstance();
        Enumeration chats = ds.getContactKeys();
        // Cleared before refilling so closed chats leave no stale entries and positions match the
        // current key order.
        chatNames.removeAllElements();
        while ( chats.hasMoreElements() ) {
            String chatName = (String) chats.nextElement();
            chatNames.addElement( chatName);
        }
	}
	
	public final void commandAction(Command command, Displayable d) {
		if (command == sendCommand) {
			Gmobi gmobi = Gmobi.getInstance();
			// Sends the field's current text to the current chat; the field is not cleared here.
			gmobi.session.sendChatMessage(ChatForm.currentChat, inputField.getString());
		} else if (command == saveCommand) {
			Gmobi.getInstance().saveChat(ChatForm.currentChat);

		} else if (command == closeCommand) {
			DataStore ds = DataStore.getInstance();
		    // Closing drops the stored messages, resets the roster entry's presence and writes it
		    // back, then returns to the roster.
		    ds.removeContact(ChatForm.currentChat);
		    // reset roster entry
            RosterItem ri = EntryRegistry.getInstance().getEntry(ChatForm.currentChat);
            ri.resetPresence();
            EntryRegistry.getInstance().putEntry(ChatForm.currentChat, ri);

			Gmobi.getInstance().showRosterList();
		} else if (command == backCommand) {
			Gmobi gmobi = Gmobi.getInstance();
			gmobi.showRosterList();
		}
	}

	public final void itemStateChanged(Item item) {
		if (item == pager) {
			// traverse has already moved pager.selected, so only the chat name and the message
			// text still need updating.
			selectPage(pager.selected);
		}
	}

	private void selectPage(int index) {
		ChatForm.currentChat = chatNameAt(index);
		pager.update(0, pageCount, index, currentChat);
		// Passing false keeps the existing input field and replaces only the message item.
		showMessages(false, currentChat);
	}
    
    private static String chatNameAt(int index) {
        return (String) chatNames.elementAt(index);
    }
     
	/**
	 * adds the messages, re-adds the input field
	 * if addPrompt is true
	 */
	public final void showMessages(boolean addPrompt, String chatName) {
		// With addPrompt true every item after index 0 is deleted and a fresh input field is
		// added. With false, indices 0 and 1 are kept. For example, a form holding pager, input
		// and messages has size 3, and false deletes only index 2.
		int size = this.size();
		// remove old messages and prompt
		if (addPrompt) {
            for (int i = size - 1; i > 0; i--) {
                this.delete(i);
            }
            inputField = new TextField("", "", 1000, TextField.ANY);
            this.append(inputField);
		} else {
		    for (int i = size - 1; i > 1; i--) {
		        this.delete(i);
		    }
		}
         
        // A new message item is made on each call; the previous one was removed by the deletes
        // above.
        infoItem = new StringItem("", "");
        // small plain font for the messages
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        infoItem.setFont(font);
        DataStore ds = DataStore.getInstance();
        LineList messages = ds.getContact( chatName);
        // A chat with no stored lines shows empty text.
        if( messages!=null) {
            infoItem.setText( messages.joinLines());
        } else {
            infoItem.setText("");
        }
        this.append( infoItem);
	}

    
}
