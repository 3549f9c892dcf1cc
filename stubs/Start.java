/*
 * Starts the stand-ins (chat server, error listener) on this machine, then MicroEmulator's window
 * with the MIDlet and the phone's secure socket stand-in. Run with the JVM settings of the README.
 */
import java.io.File;

public final class Start {
    public static void main(String[] args) throws Exception {
        ChatServer.start(new File("stubs"));
        ErrorListener.start(Integer.getInteger("http.proxyPort", 18080));
        org.microemu.app.Main.main(new String[] {"--impl", "SecureSockets", "net.lorvezo.gmobi.Gmobi"});
    }
}
