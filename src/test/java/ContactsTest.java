/*
 * Adds erin through the Manage contacts form and checks three things: the roster row, the
 * subscribe presence erin receives, and the pending ask on the server. It then deletes dave and
 * checks that he is gone from both the server roster and the phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContactsTest {
    @Test
    public void anAddedContactIsInvitedAndADeletedOneIsGone() throws Exception {
        Peer erin = new Peer("erin", "explorer");
        Phone.login("alice", "wonderland");
        Phone.command("Manage contacts");
        Phone.waitFor("Manage contacts");
        Phone.fields(" erin@gmail.com ");
        Phone.command("Add a contact");
        Phone.waitFor("Contacts");
        Phone.until("erin invited", () -> Phone.rows().contains("erin@gmail.com Invited\n"));
        erin.await("presence", "type=\"subscribe\"", "from=\"alice@gmail.com\"");
        assertEquals("subscribe", Phone.server.rosters.get("alice@gmail.com").get("erin@gmail.com").get("ask"));

        Phone.command("Manage contacts");
        Phone.waitFor("Manage contacts");
        Phone.fields("dave@gmail.com");
        Phone.command("Delete a contact");
        // The server roster is polled first because the phone stays on the form until Back is
        // pressed.
        Phone.until("dave removed on the server", () -> !Phone.server.rosters.get("alice@gmail.com").containsKey("dave@gmail.com"));
        Phone.command("Back");
        Phone.waitFor("Contacts");
        assertFalse(Phone.rows(), Phone.rows().contains("dave"));
        assertTrue(Phone.rows(), Phone.rows().contains("bob@gmail.com"));
    }
}
