/*
 * Fills the Settings screen with an account, a password and a status message, selects item 0 of
 * its fourth item, and saves. It then checks that the Login form shows the account and password,
 * and that the status form shows the message after connecting. After Exit and a second start, it
 * checks the stored table under userId, pswd, cmessage and sound, and checks that playSoundsGroup
 * on the Settings screen has its first choice selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import unnamed.LoginForm;
import unnamed.RecordStorage;
import unnamed.SettingsScreen;
import unnamed.StatusForm;

public class SettingsTest {
    @Test
    public void savedSettingsFillTheFormsAndOutliveARestart() throws Exception {
        Phone.servers();
        Phone.start();
        Phone.command("Settings...");
        Phone.waitFor("Settings");
        Phone.fields("erin@gmail.com", "explorer", "Out exploring");
        ((ChoiceGroup) ((SettingsScreen) Phone.current()).get(3)).setSelectedIndex(0, true);
        Phone.command("Save");
        LoginForm login = (LoginForm) Phone.waitFor("Login");
        assertEquals("erin@gmail.com", login.usernameField.getString());
        assertEquals("explorer", login.passwordField.getString());

        Phone.connect("erin@gmail.com", "explorer");
        Phone.command("Set status");
        assertEquals("Out exploring", ((StatusForm) Phone.waitFor("Set your status")).messageField.getString());
        Phone.command("Back");
        Phone.waitFor("Contacts");
        Phone.command("Exit");

        // This start follows Exit, so the values checked next must have been kept across the
        // restart, not just held by the screens.
        Phone.start();
        Hashtable saved = RecordStorage.getInstance().loadSettings();
        assertEquals("erin@gmail.com", saved.get("userId"));
        assertEquals("explorer", saved.get("pswd"));
        assertEquals("Out exploring", saved.get("cmessage"));
        assertEquals("true", saved.get("sound"));
        Phone.command("Settings...");
        assertTrue(((SettingsScreen) Phone.waitFor("Settings")).playSoundsGroup.isSelected(0));
    }
}
