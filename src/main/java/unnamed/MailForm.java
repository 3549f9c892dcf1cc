/*
 * Shows stored alerts one at a time. A PagerItem above gives the position, and a text item below
 * shows the selected alert's summary. The single form is reused through getInstance(), which
 * resets the pager and text to the first alert on each call. Left and right presses on the pager
 * reach selectPage through itemStateChanged.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

import net.lorvezo.gmobi.Gmobi;

public final
class MailForm
    extends Form
    implements CommandListener, ItemStateListener {
	
	/**
	 * Assigned by both getInstance() and the constructor, so it is set before the constructor
	 * returns.
	 */
	private static MailForm instance = null;
	
    private StringItem messageItem = new StringItem(null, null);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Static and shared with getInstance(), which resets its range on each call.
     */
    private static PagerItem pager;
    private static int pageCount = 0; // number of entries
    
    /**
     * Returns the single MailForm and resets its pager
     * to the current number of alerts.
     */
	public static MailForm getInstance() {
		
		if( instance==null ) {
			instance = new MailForm();
		}
		
		DataStore ds = DataStore.getInstance();
        // Recounted on every call so the pager matches alerts added since the last one; selection
        // and text go back to the first alert.
        pageCount = ds.getAlertCount();
        
        // The count is an exclusive bound: 4 alerts give pager indices 0..3.
        pager.setRange(0, pageCount, 0);
        instance.messageItem.setText(messageAt(0));
		
		return instance;
    }

    /**
     * Private; getInstance() is the only caller.
     */
    private MailForm() {
        super("Mail");
        
        instance = this;
        
        try {
            pager = new PagerItem();
            DataStore ds = DataStore.getInstance();
            pageCount = ds. getAlertCount();
            pager.setRange(0, pageCount, 0);
        } catch (IOException ioe) {
        }
        this.append(pager);

        this.messageItem.setText(messageAt(0));
        this.append( this.messageItem);

        this.setCommandListener(this);
        this.addCommand(backCommand);
        this.setItemStateListener(this);
    }

    public final void commandAction(Command command,
                                    Displayable d) {
        if (command == backCommand ) {
            // back to the roster list
            Gmobi gmobi = Gmobi.getInstance();
            gmobi.showRosterList();
        }
    }

    public final void itemStateChanged(Item item) {
        if( item == pager) {
            selectPage(pager.selected);
        }
    }

    private void selectPage(int index) {
        // setRange keeps the bounds and records the new index; the pager repaints itself after the
        // key press.
        pager.setRange(0, pageCount, index);
        messageItem.setText( messageAt( index));
    }
    
    /**
     * Reads from the store on each call, so the text reflects the alert currently held at that
     * index.
     */
    private static String messageAt(int index) {
        DataStore ds = DataStore.getInstance();
        return ds.getAlert(index).getSummary();
    }
    
}
