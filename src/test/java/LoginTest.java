/*
 * A full address with a wrong password ends on the error screen. After Back, the short user name
 * with the right password reaches the roster. With no peers online all contacts share one presence
 * code and sort by address, each row being the address, a space and an empty status.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
    @Test
    public void goodAccountReachesItsRosterAndWrongPasswordIsRefused() throws Exception {
        Phone.servers();
        Phone.start();
        Phone.fields("alice@gmail.com", "wrong");
        Phone.command("Connect");
        Phone.waitFor("Error information");
        assertTrue(Phone.text(), Phone.text().contains("Username or password not correct"));
        Phone.command("Back");
        Phone.waitFor("Login");
        Phone.connect("alice", "wonderland");
        assertEquals("bob@gmail.com \ncarol@gmail.com \ndave@gmail.com \n", Phone.rows());
    }
}
