/*
 * Launches the Gmobi MIDlet headless in MicroEmulator and waits for Expiration, whose text must
 * say it has expired. It then checks that Exit ends the MIDlet, so that the Launcher becomes the
 * current MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import net.lorvezo.gmobi.Gmobi;

public class StartTest {
    @Test
    public void startShowsTheExpirationNoticeAndExitEndsTheMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "net.lorvezo.gmobi.Gmobi"});
        Phone.waitFor("Expiration");
        assertTrue(Phone.text(), Phone.text().contains("has expired"));
        Phone.command("Exit");
        Phone.until("the launcher replaces the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
