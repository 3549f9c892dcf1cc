/*
 * Shows which user asked to subscribe to the user's presence and offers Accept and Deny. Either
 * command clears gmobi.subscribeAlert and then approves or rejects that sender through
 * gmobi.session. The form does not change the current screen itself.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import net.lorvezo.gmobi.Gmobi;

/*
    This class presents a subscription invitation to the user.
    It is very simple and contains a message item and two commands.
 */

public final class SubscriptionRequestForm
        extends Form
        implements CommandListener {

    private Gmobi gmobi;
    /**
     * Kept so the answer goes to the same user named in the message.
     */
    private String sender;
    public StringItem messageItem;
    private Command acceptCommand = new Command("Accept", Command.SCREEN, 1);
    private Command denyCommand = new Command("Deny", Command.SCREEN, 2);

    public SubscriptionRequestForm(Gmobi gmobi, String sender) {
        super("Accept invitation");
        this.gmobi = gmobi;
        this.sender = sender;
        String message = "User " + sender + " wants to subscribe to your presence";
        messageItem = new StringItem("", message);
        this.append(messageItem);
        this.addCommand(acceptCommand);
        this.addCommand(denyCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == acceptCommand) {
            // Both branches clear the flag before answering the request, so it drops whichever
            // choice is made.
            gmobi.subscribeAlert = false;
            gmobi.session.approveSubscription(sender);
        }
        if (c == denyCommand) {
            gmobi.subscribeAlert = false;
            gmobi.session.rejectSubscription(sender);
        }
    }
}
