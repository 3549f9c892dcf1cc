/*
 * An address of only spaces makes adding a contact fail with error code 400. The error screen's
 * Send then delivers a report whose message holds that code, and the listener's reply counts one
 * error.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorReportTest {
    @Test
    public void anErrorScreenSendsItsReport() throws Exception {
        Phone.login("alice", "wonderland");
        Phone.command("Manage contacts");
        Phone.waitFor("Manage contacts");
        Phone.fields("  ");
        Phone.command("Add a contact");
        Phone.waitFor("Error information");
        assertTrue(Phone.text(), Phone.text().contains("Error Code = 400"));
        Phone.command("Send");
        Phone.waitFor("Response from server");
        String report = ErrorListener.reports.get(ErrorListener.reports.size() - 1);
        assertTrue(report, report.contains("<message>Error Code = 400"));
        assertTrue(Phone.text(), Phone.text().contains("received with 1 error(s)."));
    }
}
