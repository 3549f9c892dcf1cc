/*
 * Checks three sets of rules without a chat session: presence codes and roster order from
 * RosterItem and EntryRegistry, the chat and settings record stores, and the text and XML of an
 * ErrorReport. Roster items are built directly and registered in the shared EntryRegistry, so the
 * sorted list holds every item this helper has added.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import unnamed.EntryRegistry;
import unnamed.ErrorReport;
import unnamed.RecordStorage;
import unnamed.RosterItem;

public class RulesTest {
    private static RosterItem item(String jid, String subscription, String type, String show) {
        RosterItem item = new RosterItem(jid, null, subscription);
        // Presence is set only when type or show is given. cat@x gets none and, with subscription
        // "none", has code 3 and shows "Invited".
        if (type != null || show != null) {
            item.setPresence(type);
            item.setLastPresence(show);
        }
        EntryRegistry.putEntry(jid, item);
        return item;
    }

    @Test
    public void rosterSortsByPresenceCodeThenAddress() {
        // Codes by show and type: chat 0, dnd 1, away 2, unavailable 3; an empty show counts as 0.
        assertEquals(0, item("zed@x", "both", null, "chat").presenceCode);
        assertEquals(1, item("yan@x", "both", null, "dnd").presenceCode);
        assertEquals(2, item("amy@x", "both", null, "away").presenceCode);
        assertEquals(3, item("bea@x", "both", "unavailable", null).presenceCode);
        assertEquals(0, item("abe@x", "both", null, "").presenceCode);
        assertEquals(3, item("cat@x", "none", null, null).presenceCode);
        RosterItem pending = item("ann@x", "both", null, "away");
        // markPending changes displayCode to 4, and resetPresence brings it back to the presence
        // code 2.
        pending.markPending();
        assertEquals(4, pending.displayCode);
        pending.resetPresence();
        assertEquals(2, pending.displayCode);

        StringBuilder order = new StringBuilder();
        Vector sorted = EntryRegistry.getInstance().getSortedEntries();
        for (int i = 0; i < sorted.size(); i++) {
            order.append(((RosterItem) sorted.elementAt(i)).getDisplayLine()).append('|');
        }
        // Sorted by code, then by address within a code: abe and zed at 0, yan at 1, amy before
        // ann at 2, then bea before cat at 3.
        assertEquals("abe@x |zed@x |yan@x |amy@x |ann@x |bea@x |cat@x Invited|", order.toString());
    }

    @Test
    public void recordStoreRoundTrip() throws Exception {
        // The store is used through the running MIDlet, so the emulator is started first; Phone's
        // static block has already emptied the stores.
        Phone.start();
        assertTrue(RecordStorage.getInstance().loadChats().isEmpty());
        Hashtable chats = new Hashtable();
        chats.put("first", ">> [10:00] hello\n");
        // A non-ASCII key and text check the round trip; saving an empty table afterwards must
        // clear every saved chat.
        chats.put("zweite Ä", "<< [10:01] grüß dich\n>> [10:00] hallo\n");
        RecordStorage.getInstance().saveChats(chats);
        assertEquals(chats, RecordStorage.getInstance().loadChats());
        RecordStorage.getInstance().saveChats(new Hashtable());
        assertTrue(RecordStorage.getInstance().loadChats().isEmpty());
        // Chats are stored apart from settings, so a chat name never shows up as a setting key.
        assertFalse(RecordStorage.getInstance().loadSettings().containsKey("first"));
    }

    @Test
    public void errorReportTextAsksToSendOnlyWhenSendable() {
        ErrorReport report = new ErrorReport("Lost line", "reader", new java.io.IOException("reset"));
        String text = report.toString();
        // The plain text gives uptime in whole minutes, the message, the cause and the info, then
        // the send request while sendHint is true.
        assertTrue(text, text.matches("Uptime = \\d+ min.\nLost line: \n  -- caused by: java.io.IOException: reset\n  -- Info: reader\n\n"
                + "Please send error information to Examplesoft!"));
        report.sendHint = false;
        assertFalse(report.toString().contains("Please send"));
        // The XML carries no send request; its timestamp is two digits, three capital letters,
        // then the time.
        assertTrue(report.toXml(), report.toXml().matches("<errorinfo><application>Gmobi</application><version>0.89.14</version>"
                + "<timestamp>\\d\\d[A-Z]{3}-\\d\\d:\\d\\d:\\d\\d</timestamp><uptime>\\d+</uptime><platform>.*</platform>"
                + "<message>Lost line</message><wrappedThrowable>java.io.IOException: reset</wrappedThrowable><info>reader</info></errorinfo>"));
    }
}
