/*
 * Two peers send subscription requests one after the other. Accepting erin must answer her with
 * subscribed plus a subscribe of alice's own, while denying frank must send unsubscribed to frank
 * only.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InvitationTest {
    @Test
    public void eachInvitationIsAnsweredToItsOwnSender() throws Exception {
        Peer erin = new Peer("erin", "explorer");
        Peer frank = new Peer("frank", "fisher");
        Phone.login("alice", "wonderland");

        erin.send("<presence to='alice@gmail.com' type='subscribe'/>");
        Phone.waitFor("Accept invitation");
        assertTrue(Phone.text(), Phone.text().contains("User erin@gmail.com wants to subscribe"));
        Phone.command("Accept");
        erin.await("presence", "type=\"subscribed\"", "from=\"alice@gmail.com\"");
        erin.await("presence", "type=\"subscribe\"", "from=\"alice@gmail.com\"");
        // In the server roster, "from" means erin is subscribed to alice's presence.
        assertEquals("from", Phone.server.rosters.get("alice@gmail.com").get("erin@gmail.com").get("subscription"));
        Phone.waitFor("Contacts");

        frank.send("<presence to='alice@gmail.com' type='subscribe'/>");
        Phone.waitFor("Accept invitation");
        assertTrue(Phone.text(), Phone.text().contains("User frank@gmail.com wants to subscribe"));
        Phone.command("Deny");
        frank.await("presence", "type=\"unsubscribed\"", "from=\"alice@gmail.com\"");
        // These negative checks run after frank's answer has arrived and show that neither peer
        // got the reply meant for the other.
        assertFalse(frank.got("presence", "type=\"subscribed\""));
        assertFalse(erin.got("presence", "type=\"unsubscribed\""));
        assertFalse(Phone.server.rosters.get("alice@gmail.com").containsKey("frank@gmail.com"));
    }
}
