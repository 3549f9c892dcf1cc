/*
 * Saves the account and a status message in Settings, then logs in. It checks that Exit announces
 * unavailable presence, closes both the server session and the phone's connection, and leaves the
 * status message in the stored settings under cmessage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.RecordStorage;

public class ExitTest {
    @Test
    public void exitWhileOnlineSaysGoodbyeClosesAndWritesTheStore() throws Exception {
        Peer bob = new Peer("bob", "builder");
        bob.send("<presence/>");
        Phone.servers();
        Phone.start();
        Phone.command("Settings...");
        Phone.waitFor("Settings");
        // Settings fields are filled in form order: user, password, then the status message bob
        // must see in alice's presence.
        Phone.fields("alice", "wonderland", "Gone fishing");
        Phone.command("Save");
        Phone.waitFor("Login");
        Phone.connect("alice", "wonderland");
        bob.await("presence", "from=\"alice@gmail.com/Gmobi\"", "Gone fishing");

        Phone.command("Exit");
        bob.await("presence", "type=\"unavailable\"", "from=\"alice@gmail.com/Gmobi\"");
        Phone.until("connection closed", () -> !Phone.server.sessions.containsKey("alice@gmail.com"));
        assertFalse(Phone.gmobi.session.connected);
        assertEquals("Gone fishing", RecordStorage.getInstance().loadSettings().get("cmessage"));
    }
}
