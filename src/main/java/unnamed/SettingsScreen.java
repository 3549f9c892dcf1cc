/*
 * A settings form that loads the user ID, password, custom message and sound flag from the
 * AppResources singleton into editable fields and writes them back on Save. The sound flag is kept
 * as the string "true" or "false" and shown as one checkbox. Save and Back both return through the
 * app's backScreen, but only Save stores the edits.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.lorvezo.gmobi.Gmobi;

public final class SettingsScreen extends Form implements CommandListener {
    private Gmobi app;

    public TextField usernameField;
    public TextField passwordField;
    public TextField defaultMessageField;
    public ChoiceGroup playSoundsGroup;
    public Command saveCommand = new Command("Save", Command.SCREEN, 1);
    public Command backCommand = new Command("Back", Command.BACK, 1);

    public SettingsScreen(Gmobi app) {
        super("Settings");
        this.app = app;

        // Each field holds at most 100 characters, so a stored value longer than that makes the
        // TextField constructor throw IllegalArgumentException.
        usernameField = new TextField("Give username:", AppResources.getInstance().getUserId(), 100,
                TextField.ANY);
        passwordField = new TextField("Give password:", AppResources.getInstance().getPassword(), 100,
                TextField.PASSWORD);
        defaultMessageField = new TextField("Default custom message:",
                AppResources.getInstance().getCustomMessage(), 100,
                TextField.ANY);

        // MULTIPLE mode lets the single "Play sounds" item be toggled on and off like a checkbox;
        // it is always index 0.
        playSoundsGroup = new ChoiceGroup("", Choice.MULTIPLE);
        playSoundsGroup.append("Play sounds", null);
        playSoundsGroup.setFont(0, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Only the exact string "true" checks the box; any other stored value leaves it unchecked.
        if (AppResources.getInstance().getSound().equals("true")){
            playSoundsGroup.setSelectedIndex(0, true);
        }

        this.append(this.usernameField);
        this.append(this.passwordField);
        this.append(this.defaultMessageField);
        this.append(this.playSoundsGroup);
        
        addCommand(this.backCommand);
        addCommand(this.saveCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            AppResources.getInstance().setUserId(this.usernameField.getString());
            AppResources.getInstance().setPassword(this.passwordField.getString());
            AppResources.getInstance().setCustomMessage(this.defaultMessageField.getString());
            // The checkbox state is turned back into "true" or "false", the same form the
            // constructor reads.
            if (this.playSoundsGroup.isSelected(0)){
                AppResources.getInstance().setSound("true");
            } else {
                AppResources.getInstance().setSound("false");
            }
            this.app.backScreen();
        }
        // Back leaves without storing anything typed into the fields.
        if (c == backCommand){
            this.app.backScreen();
        }
    }
}
