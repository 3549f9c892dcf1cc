/*
 * Login screen with username and password fields prefilled from the preferences in AppResources
 * and four commands. Each command is passed to commandAction, which calls the matching Gmobi
 * method.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.lorvezo.gmobi.Gmobi;

/*
    This class represents the login screen, which presents three commands to the user.
 */

public final class LoginForm
        extends Form
        implements CommandListener {

    private Gmobi gmobi;
    public TextField usernameField; // User ID text input field.
    public TextField passwordField; // Password text input field.
    public Command connectCommand = new Command("Connect", Command.SCREEN, 1);
    public Command settingsCommand = new Command("Settings...", Command.SCREEN, 2);
    public Command showLogCommand = new Command("Show log", Command.SCREEN, 3);
    public Command exitCommand = new Command("Exit", Command.EXIT, 1);

    public LoginForm(Gmobi gmobi) {
        super("Login");
        this.gmobi = gmobi;
        // Add user ID and password fields.
        usernameField = new TextField("Username:", AppResources.getInstance().getUserId(), 100, TextField.ANY);
        // Both fields accept up to 100 characters; this one uses PASSWORD so its input is masked.
        passwordField = new TextField("Password:", AppResources.getInstance().getPassword(), 100, TextField.PASSWORD);
        this.append(usernameField);
        this.append(passwordField);
        // Add commands.
        this.addCommand(connectCommand);
        this.addCommand(settingsCommand);
        this.addCommand(showLogCommand);
        this.addCommand(exitCommand);
        // Without this registration the four commands would never reach commandAction.
        this.setCommandListener(this);
    }

    /**
     * Each test compares object identity with a distinct Command field, so at most one branch runs
     * per call.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == connectCommand) {
            // Sends what is currently typed in the fields; nothing is written back to the stored
            // preferences here.
            gmobi.doLogin(usernameField.getString(), passwordField.getString());
        }
        if (c == settingsCommand) {
            // Both settings and showLog receive this form itself as their argument.
            gmobi.settings(this);
        }
        if (c == showLogCommand) {
            gmobi.showLog(this);
        }
        if (c == exitCommand) {
            gmobi.exit();
        }
    }
}
