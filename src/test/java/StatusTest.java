/*
 * With peer bob having sent presence, logs alice in and sets the second status choice with the
 * message "In a meeting". It checks that bob receives that presence from alice's Gmobi resource
 * with show dnd, and that the app goes back to Contacts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.StatusForm;

public class StatusTest {
    @Test
    public void aChosenStatusAndMessageReachTheContacts() throws Exception {
        Peer bob = new Peer("bob", "builder");
        bob.send("<presence/>");
        Phone.login("alice", "wonderland");
        Phone.command("Set status");
        StatusForm status = (StatusForm) Phone.waitFor("Set your status");
        status.statusChoice.setSelectedIndex(1, true);
        status.messageField.setString("In a meeting");
        Phone.command("Set");
        Stanza busy = bob.await("presence", "In a meeting");
        assertEquals("alice@gmail.com/Gmobi", busy.attr("from"));
        assertEquals("dnd", busy.childText("show"));

        Phone.waitFor("Contacts");
    }
}
