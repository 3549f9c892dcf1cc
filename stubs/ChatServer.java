/*
 * Stand-in for the chat server at talk.google.com (XMPP, domain gmail.com), run on this machine:
 * port 5222 offers STARTTLS and answers it with proceed; port 5223 speaks TLS with a self-signed
 * key made at start. Accounts and their contacts come from accounts.txt in the data folder, each
 * account's mail from mail/<user>.txt there (date in ms|address|name|subject|snippet).
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ChatServer {
    static final String DOMAIN = "gmail.com";

    private final File dir;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Each account's roster: contact address to its item (subscription, and ask while asked). */
    final Map<String, Map<String, Map<String, String>>> rosters = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private int ids = 0;

    private ChatServer(File dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(new File(dir, "accounts.txt").toPath())) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2) {
                continue;
            }
            String account = words[0] + "@" + DOMAIN;
            passwords.put(account, words[1]);
            Map<String, Map<String, String>> roster = new LinkedHashMap<>();
            for (int i = 2; i < words.length; i++) {
                roster.put(words[i], item("both"));
            }
            rosters.put(account, roster);
        }
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs"));
    }

    /** Listens on 5222 and 5223 and watches the mail files; returns at once. */
    public static ChatServer start(File dir) throws Exception {
        ChatServer server = new ChatServer(dir);
        server.listen(new ServerSocket(5222, 50, InetAddress.getLoopbackAddress()), false);
        server.listen(tlsContext().getServerSocketFactory().createServerSocket(5223, 50, InetAddress.getLoopbackAddress()), true);
        daemon(server::watchMail);
        return server;
    }

    private static SSLContext tlsContext() throws Exception {
        File keys = File.createTempFile("chat-server", ".p12");
        keys.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                "-storepass", "stand-in", "-keypass", "stand-in", "-alias", "chat", "-keyalg", "RSA",
                "-dname", "CN=talk.google.com", "-validity", "365").inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "stand-in".toCharArray());
        }
        keys.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void daemon(Runnable work) {
        Thread t = new Thread(work);
        t.setDaemon(true);
        t.start();
    }

    private void listen(ServerSocket server, boolean tls) {
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> new Session(socket, tls).run());
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static Map<String, String> item(String subscription) {
        Map<String, String> item = new LinkedHashMap<>();
        item.put("subscription", subscription);
        return item;
    }

    private static String bare(String jid) {
        return jid == null || jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'));
    }

    private synchronized String nextId() {
        return "s" + (ids++);
    }

    private static boolean has(Map<String, String> item, String... subscriptions) {
        if (item != null) {
            for (String s : subscriptions) {
                if (s.equals(item.get("subscription"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void deliver(String to, String xml) {
        Session session = sessions.get(bare(to));
        if (session != null) {
            session.send(xml);
        }
    }

    /** Pushes one roster item to the account that gained it. */
    private void push(String account, String contact) {
        Map<String, String> item = rosters.get(account).get(contact);
        StringBuilder xml = new StringBuilder("<iq type=\"set\" id=\"" + nextId() + "\" from=\"" + account
                + "\"><query xmlns=\"jabber:iq:roster\"><item jid=\"" + Stanza.escape(contact) + "\"");
        for (Map.Entry<String, String> a : item.entrySet()) {
            xml.append(' ').append(a.getKey()).append("=\"").append(Stanza.escape(a.getValue())).append('"');
        }
        deliver(account, xml.append("/></query></iq>").toString());
    }

    List<Mail> mails(String account) throws IOException {
        List<Mail> mails = new ArrayList<>();
        File file = new File(dir, "mail/" + account.substring(0, account.indexOf('@')) + ".txt");
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] f = line.split("\\|", 5);
                if (f.length == 5) {
                    mails.add(new Mail(f));
                }
            }
        }
        return mails;
    }

    static final class Mail {
        final String date, address, name, subject, snippet;

        Mail(String[] f) {
            date = f[0];
            address = f[1];
            name = f[2];
            subject = f[3];
            snippet = f[4];
        }
    }

    /** A mail that an online account's file gains brings a new-mail push. */
    private void watchMail() {
        Map<String, Integer> seen = new ConcurrentHashMap<>();
        while (true) {
            for (Session session : sessions.values()) {
                try {
                    int count = mails(session.account).size();
                    Integer before = seen.put(session.account, count);
                    if (before != null && count > before) {
                        session.send("<iq type=\"set\" id=\"" + nextId() + "\" from=\"" + session.account + "\" to=\""
                                + session.jid + "\"><new-mail xmlns=\"google:mail:notify\"/></iq>");
                    }
                } catch (IOException e) {
                }
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    final class Session {
        private final Socket socket;
        private final boolean tls;
        private OutputStream out;
        String account;
        String jid;
        /** The last available presence's children, or null while unavailable. */
        private String presence;

        Session(Socket socket, boolean tls) {
            this.socket = socket;
            this.tls = tls;
        }

        synchronized void send(String xml) {
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void run() {
            try {
                out = socket.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Stanza stanza;
                while ((stanza = Stanza.read(in)) != null) {
                    handle(stanza);
                }
            } catch (IOException e) {
            }
            close();
        }

        private void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
            if (account != null && sessions.remove(account, this) && presence != null) {
                broadcast("<presence type=\"unavailable\" from=\"" + jid + "\"/>");
            }
        }

        private void handle(Stanza s) throws IOException {
            if (s.name.equals("stream:stream")) {
                // The TLS port offers SASL PLAIN, but a SASL auth element is never answered: only
                // an iq with a jabber:iq:auth query logs in, and anything else before login is
                // dropped. An XMPP server answers SASL auth with success or failure.
                send("<stream:stream from=\"" + DOMAIN + "\" id=\"" + nextId() + "\" xmlns=\"jabber:client\" "
                        + "xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\"><stream:features>"
                        + (tls ? "<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>PLAIN</mechanism></mechanisms>"
                               : "<starttls xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>")
                        + "</stream:features>");
            } else if (s.name.equals("starttls") && !tls) {
                // The socket is not upgraded after proceed, and the session keeps reading plain
                // text from it. An XMPP server starts TLS negotiation on the stream at this point.
                send("<proceed xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>");
            } else if (s.name.equals("iq") && s.child("query") != null && "jabber:iq:auth".equals(s.child("query").attr("xmlns"))) {
                auth(s);
            } else if (account == null) {
                return;
            } else if (s.name.equals("iq")) {
                iq(s);
            } else if (s.name.equals("presence")) {
                presence(s);
            } else if (s.name.equals("message") && s.attr("to") != null) {
                s.attrs.put("from", jid);
                deliver(s.attr("to"), s.toString());
            }
        }

        private void auth(Stanza s) {
            Stanza query = s.child("query");
            String user = query.childText("username") + "@" + DOMAIN;
            if (query.childText("password") == null || !query.childText("password").equals(passwords.get(user))) {
                send("<iq type=\"error\" id=\"" + s.attr("id") + "\" from=\"" + DOMAIN + "\"><error code=\"403\" type=\"auth\">"
                        + "<not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
                return;
            }
            account = user;
            jid = user + "/" + query.childText("resource");
            // Sessions are keyed by bare account, so a second login under any resource closes the
            // first one. XMPP lets several resources of one account stay connected at once.
            Session old = sessions.put(account, this);
            if (old != null) {
                old.close();
            }
            result(s, "");
        }

        private void result(Stanza s, String content) {
            send("<iq type=\"result\" id=\"" + s.attr("id") + "\" from=\"" + (s.attr("to") != null ? s.attr("to") : account)
                    + "\" to=\"" + jid + "\">" + content + "</iq>");
        }

        private void iq(Stanza s) throws IOException {
            Stanza query = s.child("query");
            String xmlns = query == null ? "" : query.attr("xmlns");
            Map<String, Map<String, String>> roster = rosters.get(account);
            if ("get".equals(s.attr("type")) && "jabber:iq:roster".equals(xmlns)) {
                StringBuilder items = new StringBuilder();
                for (Map.Entry<String, Map<String, String>> e : roster.entrySet()) {
                    items.append("<item jid=\"").append(Stanza.escape(e.getKey())).append("\" name=\"")
                            .append(Stanza.escape(e.getKey().substring(0, e.getKey().indexOf('@')))).append('"');
                    for (Map.Entry<String, String> a : e.getValue().entrySet()) {
                        items.append(' ').append(a.getKey()).append("=\"").append(a.getValue()).append('"');
                    }
                    items.append("/>");
                }
                result(s, "<query xmlns=\"jabber:iq:roster\">" + items + "</query>");
            } else if ("set".equals(s.attr("type")) && "jabber:iq:roster".equals(xmlns)) {
                Stanza item = query.child("item");
                String contact = item == null ? "" : item.attr("jid");
                if (contact == null || contact.indexOf('@') < 1) {
                    send("<iq type=\"error\" id=\"" + s.attr("id") + "\" from=\"" + account + "\"><error code=\"400\" type=\"modify\">"
                            + "<bad-request xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
                } else if ("remove".equals(item.attr("subscription"))) {
                    // Removal touches only this account's roster: no roster push is sent, and the
                    // contact's item and the subscription state are left as they were. An XMPP
                    // server pushes the removal and cancels the subscriptions both ways.
                    roster.remove(contact);
                    result(s, "");
                } else {
                    roster.putIfAbsent(contact, item("none"));
                    result(s, "");
                    push(account, contact);
                }
            } else if ("get".equals(s.attr("type")) && "http://jabber.org/protocol/disco#info".equals(xmlns)) {
                result(s, "<query xmlns=\"" + xmlns + "\"><identity category=\"server\" type=\"im\"/>"
                        + "<feature var=\"google:mail:notify\"/></query>");
            } else if ("get".equals(s.attr("type")) && "google:mail:notify".equals(xmlns)) {
                List<Mail> mails = mails(account);
                StringBuilder box = new StringBuilder("<mailbox xmlns=\"google:mail:notify\" total-matched=\"" + mails.size() + "\">");
                for (Mail m : mails) {
                    box.append("<mail-thread-info date=\"").append(Stanza.escape(m.date)).append("\" url=\"http://mail.")
                            .append(DOMAIN).append("/\"><senders><sender address=\"").append(Stanza.escape(m.address))
                            .append("\" name=\"").append(Stanza.escape(m.name)).append("\" unread=\"1\"/></senders><subject>")
                            .append(Stanza.escape(m.subject)).append("</subject><snippet>").append(Stanza.escape(m.snippet))
                            .append("</snippet></mail-thread-info>");
                }
                result(s, box.append("</mailbox>").toString());
            }
        }

        private void broadcast(String xml) {
            for (Map.Entry<String, Map<String, String>> e : rosters.get(account).entrySet()) {
                if (has(e.getValue(), "both", "from")) {
                    deliver(e.getKey(), xml);
                }
            }
        }

        private String presenceOf(Session contact) {
            return "<presence from=\"" + contact.jid + "\" to=\"" + jid + "\">" + contact.presence + "</presence>";
        }

        private void presence(Stanza s) {
            String type = s.attr("type");
            String to = bare(s.attr("to"));
            if (type == null && to == null) {
                boolean first = presence == null;
                StringBuilder children = new StringBuilder();
                for (Stanza child : s.children) {
                    children.append(child);
                }
                presence = children.toString();
                broadcast("<presence from=\"" + jid + "\">" + presence + "</presence>");
                for (Map.Entry<String, Map<String, String>> e : rosters.get(account).entrySet()) {
                    Session contact = sessions.get(e.getKey());
                    if (first && contact != null && contact.presence != null && has(e.getValue(), "both", "to")) {
                        send(presenceOf(contact));
                    }
                }
            } else if ("unavailable".equals(type)) {
                presence = null;
                broadcast("<presence type=\"unavailable\" from=\"" + jid + "\"/>");
            } else if (to != null && rosters.containsKey(to)) {
                subscription(type, to);
            }
        }

        private void subscription(String type, String to) {
            Map<String, Map<String, String>> mine = rosters.get(account);
            Map<String, Map<String, String>> theirs = rosters.get(to);
            if ("subscribe".equals(type)) {
                if (has(theirs.get(account), "both", "from")) {
                    granted(to, account);
                    send("<presence type=\"subscribed\" from=\"" + to + "\" to=\"" + account + "\"/>");
                    return;
                }
                mine.putIfAbsent(to, item("none"));
                mine.get(to).put("ask", "subscribe");
                push(account, to);
                deliver(to, "<presence type=\"subscribe\" from=\"" + account + "\" to=\"" + to + "\"/>");
            } else if ("subscribed".equals(type)) {
                boolean added = mine.putIfAbsent(to, item("none")) == null;
                Map<String, String> item = mine.get(to);
                item.put("subscription", has(item, "to", "both") ? "both" : "from");
                if (added) {
                    push(account, to);
                }
                granted(account, to);
                deliver(to, "<presence type=\"subscribed\" from=\"" + account + "\" to=\"" + to + "\"/>");
                Session contact = sessions.get(to);
                if (contact != null && presence != null) {
                    contact.send("<presence from=\"" + jid + "\" to=\"" + contact.jid + "\">" + presence + "</presence>");
                }
            } else if ("unsubscribed".equals(type)) {
                Map<String, String> item = mine.get(to);
                if (item != null) {
                    item.put("subscription", has(item, "both", "to") ? "to" : "none");
                }
                item = theirs.get(account);
                if (item != null) {
                    item.remove("ask");
                    item.put("subscription", has(item, "both", "from") ? "from" : "none");
                }
                deliver(to, "<presence type=\"unsubscribed\" from=\"" + account + "\" to=\"" + to + "\"/>");
            }
        }
    }

    /** The watcher gains a subscription to owner's presence; pushed to the watcher. */
    private void granted(String owner, String watcher) {
        Map<String, Map<String, String>> roster = rosters.get(watcher);
        roster.putIfAbsent(owner, item("none"));
        Map<String, String> item = roster.get(owner);
        item.remove("ask");
        item.put("subscription", has(item, "from", "both") ? "both" : "to");
        push(watcher, owner);
    }
}
