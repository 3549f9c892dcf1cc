/*
 * Checks the order rule as presence changes. With bob online and dave away, offline carol goes
 * last. When carol turns busy she moves between bob and dave, and when bob goes offline he drops
 * to the end. Row icons follow the same code: rows at codes 0, 1 and 2 show icons 0, 1 and 2, and
 * offline bob shows icon 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.AppResources;

public class RosterTest {
    @Test
    public void contactsSortByPresenceThenAddressAndFollowPresenceChanges() throws Exception {
        Peer dave = new Peer("dave", "diver");
        dave.send("<presence><show>away</show><status>Diving</status></presence>");
        Peer bob = new Peer("bob", "builder");
        bob.send("<presence/>");
        Phone.login("alice", "wonderland");
        // Each row is the address, a space and the status text, which is empty for a bare
        // presence.
        assertEquals("bob@gmail.com \ndave@gmail.com Diving\ncarol@gmail.com \n", Phone.rows());

        Peer carol = new Peer("carol", "singer");
        carol.send("<presence><show>dnd</show><status>On stage</status></presence>");
        Phone.until("carol busy", () -> Phone.rows().contains("carol@gmail.com On stage\ndave"));
        assertEquals("bob@gmail.com \ncarol@gmail.com On stage\ndave@gmail.com Diving\n", Phone.rows());
        List roster = (List) Phone.current();
        assertSame(AppResources.getInstance().getIcon(0), roster.getImage(0));
        assertSame(AppResources.getInstance().getIcon(1), roster.getImage(1));
        assertSame(AppResources.getInstance().getIcon(2), roster.getImage(2));

        bob.send("<presence type='unavailable'/>");
        Phone.until("bob offline", () -> Phone.rows().endsWith("bob@gmail.com \n"));
        assertSame(AppResources.getInstance().getIcon(3), ((List) Phone.current()).getImage(2));
    }
}
