/*
 * Checks that a failed connection is written to the error log shown from the Login screen, and
 * that sending the log reaches the report listener and shows its reply.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorLogTest {
    @Test
    public void failedConnectionsAreLoggedAndTheLogIsSent() throws Exception {
        // Connect runs before servers() in this JVM, so the expected IOException from
        // GConnection.connect() relies on no chat server being up yet. The sleep gives the attempt
        // time to fail, and servers() then starts the report listener for the later Send.
        Phone.start();
        Phone.fields("alice", "not-her-password");
        Phone.command("Connect");
        Thread.sleep(1000);
        Phone.servers();
        Phone.waitFor("Error information");
        Phone.command("Back");
        Phone.waitFor("Login");
        Phone.command("Show log");
        Phone.waitFor("Error log");
        assertTrue(Phone.text(), Phone.text().contains("Error #1 :"));
        assertTrue(Phone.text(), Phone.text().contains("GConnection.connect():IOException"));

        Phone.command("Send");
        Phone.waitFor("Response from server");
        String report = ErrorListener.reports.get(ErrorListener.reports.size() - 1);
        assertTrue(report, report.startsWith("<errorinfo><application>Gmobi</application><version>0.89.14</version>"));
        assertTrue(report, report.contains("GConnection.connect():IOException"));
        assertTrue(Phone.text(), Phone.text().startsWith("Server response: Thank you! Report from Gmobi 0.89.14 received with"));
    }
}
