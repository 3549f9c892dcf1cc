/*
 * Static helpers shared by all tests. servers() starts the chat server and report listener once
 * per JVM from copies of the stub data, and start() launches the MIDlet in headless MicroEmulator
 * and brings it to the Login screen, from which login() and connect() go on to the roster. The
 * screen helpers act on whichever Displayable is current: waitFor and until poll, command and
 * select call its CommandListener directly, and rows, text and fields read or fill List and Form
 * items. The gmobi and server fields are set as side effects and read by the tests.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

import net.lorvezo.gmobi.Gmobi;

/** Test helper: the stand-ins, the MIDlet in headless MicroEmulator, and its screens. */
final class Phone {
    /**
     * Working copy of the stub data handed to ChatServer.start; tests may append to its files, as
     * MailTest does to alice's mail.
     */
    static final File DATA = new File("target/stand-in-data");
    static Gmobi gmobi;
    static ChatServer server;

    static {
        // each test JVM starts with empty record stores
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
    }

    /** Starts the MIDlet, waits for the expiry notice, then does what startApp does past it. */
    static Gmobi start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "SecureSockets", "--rms", "file", "net.lorvezo.gmobi.Gmobi"});
        waitFor("Expiration");
        gmobi = Gmobi.getInstance();
        // responses is a declared field of Gmobi, so it is replaced with an empty Vector through
        // reflection.
        Field responses = Gmobi.class.getDeclaredField("responses");
        responses.setAccessible(true);
        responses.set(gmobi, new Vector());
        gmobi.errorShow = false; // set by the notice; clear in a start past the check
        gmobi.getLoginUI();
        waitFor("Login");
        return gmobi;
    }

    static void servers() throws Exception {
        // server doubles as the started flag: a second call in the same JVM does nothing, so the
        // copied files keep any changes made by earlier steps.
        if (server == null) {
            new File(DATA, "mail").mkdirs();
            Files.copy(new File("stubs/accounts.txt").toPath(), new File(DATA, "accounts.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(new File("stubs/mail/alice.txt").toPath(), new File(DATA, "mail/alice.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
            server = ChatServer.start(DATA);
            // The listener port comes from the http.proxyPort system property; Integer.getInteger
            // gives null when it is unset.
            ErrorListener.start(Integer.getInteger("http.proxyPort"));
        }
    }

    /** Logs in from a new start; the mail notice that ends a login is dismissed. */
    static Gmobi login(String user, String password) throws Exception {
        servers();
        start();
        return connect(user, password);
    }

    /**
     * Expects the Login screen to be current, with user and password as its first two text fields.
     */
    static Gmobi connect(String user, String password) throws Exception {
        fields(user, password);
        command("Connect");
        waitFor("New email");
        command("OK");
        waitFor("Contacts");
        return gmobi;
    }

    static Displayable current() {
        return Gmobi.getInstance().getDisplay().getCurrent();
    }

    static Displayable waitFor(String title) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // Before the MIDlet exists Gmobi.getInstance() is null and current() cannot be called,
            // so that case counts as no screen yet.
            Displayable d = Gmobi.getInstance() == null ? null : current();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(50);
        }
        // The failure message names the screen that is showing and its text; the return after it
        // is never reached, since fail throws.
        fail("no screen " + title + ", showing " + (current() == null ? null : current().getTitle() + ": " + text()));
        return null;
    }

    /** Fires the command of that label on the current screen, as its key would. */
    static void command(String label) throws Exception {
        Displayable d = current();
        // Looked up with getDeclaredMethod and made accessible, so these members of the emulator's
        // Displayable can be called whether public or not.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // The first command with that label wins, and its listener runs on the test thread rather
        // than from a key event.
        for (Object c : (Vector) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d.getTitle());
    }

    /** Selects the row that starts with the text in the current list. */
    static void select(String row) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(row)) {
                list.setSelectedIndex(i, true);
                ((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no row " + row);
    }

    static String rows() {
        List list = (List) current();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // Each row ends in '\n', so an empty list gives "" and LoginTest's three contacts give
            // three lines.
            rows.append(list.getString(i)).append('\n');
        }
        return rows.toString();
    }

    /** The texts of the current form's string items. */
    static String text() {
        StringBuilder text = new StringBuilder();
        // An alert adds its text with no newline, as in "You have 2 unread emails!". A form gives
        // each string item's text followed by '\n', so one empty item gives "\n".
        if (current() instanceof Alert) {
            text.append(((Alert) current()).getString());
        }
        if (current() instanceof Form) {
            Form form = (Form) current();
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i) instanceof StringItem) {
                    text.append(((StringItem) form.get(i)).getText()).append('\n');
                }
            }
        }
        return text.toString();
    }

    /** Sets the current form's text fields in order. */
    static void fields(String... values) {
        Form form = (Form) current();
        // v advances only on text fields, so other items are skipped; extra values are ignored,
        // and fields past the last value keep their text.
        for (int i = 0, v = 0; i < form.size() && v < values.length; i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.TextField) {
                ((javax.microedition.lcdui.TextField) form.get(i)).setString(values[v++]);
            }
        }
    }

    static void until(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Same limit as waitFor, about 15 seconds; the condition is checked once more for the
        // assert, so a success on the last round still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
