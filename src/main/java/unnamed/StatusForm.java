/*
 * Status screen with an exclusive Available/Busy/Away choice, each shown with its presence icon,
 * and a custom message field prefilled from the stored preferences. Set turns the selected index
 * into a status string and passes it with the message to Gmobi.setOnlineStatus; Back calls
 * showRosterList. Neither path saves the message to the preferences.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.lorvezo.gmobi.Gmobi;

/*
    This class represents the editable status and available message.
 */

public final class StatusForm
        extends Form
        implements CommandListener {

    private Gmobi gmobi;
    public ChoiceGroup statusChoice;
    public TextField messageField;
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command setCommand = new Command("Set", Command.SCREEN, 2);

    public StatusForm(Gmobi gmobi) {
        super("Set your status");
        this.gmobi = gmobi;
        // Add available, busy and away radio buttons.

        statusChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
        // If any call here throws, the later choices are skipped, so the group can hold fewer than
        // three items; a null icon from getIcon is still accepted as an item image.
        try {
            statusChoice.append("Available", AppResources.getInstance().getIcon(0));
            statusChoice.append("Busy", AppResources.getInstance().getIcon(1));
            statusChoice.append("Away", AppResources.getInstance().getIcon(2));
        } catch (Exception ex) {
        }

        this.append(statusChoice);
        // Add available message text input.
        messageField = new TextField("Custom message:", AppResources.getInstance().getCustomMessage(), 100, TextField.ANY);
        this.append(messageField);

        this.addCommand(setCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Set returns right after updating the status, which shows the roster; Back goes to the roster
     * as well.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == setCommand) {
            // getSelectedIndex gives -1 only when the group has no items, and that index maps to
            // "" like Available.
            gmobi.setOnlineStatus(toStatusValue(statusChoice.getSelectedIndex()), messageField.getString());
            return;
        }
        if (c == backCommand) {
            gmobi.showRosterList();
        }
    }

    /**
     * Maps 0 to "", 1 to "dnd" and 2 to "away"; any other index, e.g. -1, falls through and keeps
     * "", the same as Available.
     */
    private static String toStatusValue(int choiceItem) {
        String status = "";
        switch (choiceItem) {
            case 0:
                status = "";
                break;
            case 1:
                status = "dnd";
                break;
            case 2:
                status = "away";
                break;
        }
        return status;
    }

}
