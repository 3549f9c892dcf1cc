/*
 * Logs in with two unread mails in alice's mail file and pages through them. It then appends a
 * third line to that file and expects the phone to announce it unprompted, and again on Check
 * email. The second test logs in as bob, for whom servers() copies no mail file, and expects Read
 * email to show a zero count instead of the Mail form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.PagerItem;

public class MailTest {
    @Test
    public void mailIsCountedReadPagedAndPushed() throws Exception {
        Phone.servers();
        Phone.start();
        Phone.fields("alice", "wonderland");
        Phone.command("Connect");
        Phone.waitFor("New email");
        assertEquals("You have 2 unread emails!", Phone.text());
        Phone.command("OK");
        Phone.waitFor("Contacts");

        Phone.command("Read email");
        Form mail = (Form) Phone.waitFor("Mail");
        assertEquals("From: bob@gmail.com\nSubject: Weekend plans\nDate: 30NOV2008 12:28:55\n"
                + "Are we still going to the lake on Saturday?\n", Phone.text());
        PagerItem pager = (PagerItem) mail.get(0);
        // Two right moves are needed here to show the second mail; the third move leaves selected
        // at 1, so paging stops at the last mail instead of wrapping.
        pager.traverse(Canvas.RIGHT, 100, 100, new int[4]);
        pager.traverse(Canvas.RIGHT, 100, 100, new int[4]);
        assertTrue(Phone.text(), Phone.text().startsWith("From: carol@gmail.com\nSubject: Concert tickets\n"));
        pager.traverse(Canvas.RIGHT, 100, 100, new int[4]);
        assertEquals(1, pager.selected);
        Phone.command("Back");
        Phone.waitFor("Contacts");
        Phone.command("Read email");
        // Reopening the Mail screen starts at the first mail again.
        Phone.waitFor("Mail");
        assertTrue(Phone.text(), Phone.text().startsWith("From: bob@gmail.com\n"));
        Phone.command("Back");
        Phone.waitFor("Contacts");

        try (FileWriter file = new FileWriter(new File(Phone.DATA, "mail/alice.txt"), true)) {
            // One mail per line with fields split by '|': sender address second, subject and body
            // last.
            file.write("1228220935421|dave@gmail.com|Dave|Dive trip|The boat leaves at seven.\n");
        }
        Phone.waitFor("New email");
        assertEquals("You have 3 unread emails!", Phone.text());
        Phone.command("OK");
        Phone.waitFor("Contacts");
        Phone.command("Check email");
        Phone.waitFor("New email");
        assertEquals("You have 3 unread emails!", Phone.text());
    }

    @Test
    public void withNoMailReadEmailShowsNone() throws Exception {
        Phone.login("bob", "builder");
        Phone.command("Read email");
        Phone.waitFor("New email");
        assertEquals("You have 0 unread emails!", Phone.text());
    }
}
