/*
 * Opens its own TLS connection for one account, logs in with a jabber:iq:auth query under resource
 * "peer", and then collects every stanza the server sends on a background thread. Tests send raw
 * XML through send() and look for replies with await(), which polls until a match arrives, or
 * got(), which checks once. A match needs the stanza name and every given substring in the
 * stanza's text.
 */
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Test helper: the other side, a session of its own on the chat stand-in over TLS. */
final class Peer {
    /**
     * A copy-on-write list, so the test thread can iterate while the reader thread appends.
     */
    final List<Stanza> received = new CopyOnWriteArrayList<>();
    private final Writer out;

    Peer(String user, String password) throws Exception {
        // Makes sure the server is running before connecting to it.
        Phone.servers();
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        java.net.Socket socket = tls.getSocketFactory().createSocket("talk.google.com", 5223);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try {
                Stanza s;
                // Reads until Stanza.read returns null at the end of the stream; a read error ends
                // the loop too, and the stanzas already received stay in the list.
                while ((s = Stanza.read(in)) != null) {
                    received.add(s);
                }
            } catch (IOException e) {
            }
        });
        // A daemon thread, so an open connection never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        send("<stream:stream to='gmail.com' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>"
                + "<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>"
                + password + "</password><resource>peer</resource></query></iq>");
        // The constructor returns only after the auth reply arrives, so later send() calls go over
        // a logged-in session.
        await("iq", "id=\"auth\"");
    }

    void send(String xml) throws IOException {
        out.write(xml);
        out.flush();
    }

    /** The first stanza received of that name whose text holds each of the parts. */
    Stanza await(String name, String... parts) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds. Each round rescans the whole list from the
        // start, so an older matching stanza wins over a newer one.
        for (int i = 0; i < 300; i++) {
            for (Stanza s : received) {
                if (s.name.equals(name) && holds(s, parts)) {
                    return s;
                }
            }
            Thread.sleep(50);
        }
        fail("no " + name + " with " + String.join(", ", parts) + " in " + received);
        return null;
    }

    /**
     * Does not wait, so it suits checking that something did not arrive, after an await has shown
     * the surrounding traffic is in.
     */
    boolean got(String name, String... parts) {
        for (Stanza s : received) {
            if (s.name.equals(name) && holds(s, parts)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parts are plain substrings of Stanza.toString(); for example, type="subscribe" and "Gone
     * fishing" must both appear for ExitTest's match.
     */
    private static boolean holds(Stanza s, String[] parts) {
        for (String part : parts) {
            if (!s.toString().contains(part)) {
                return false;
            }
        }
        return true;
    }
}
