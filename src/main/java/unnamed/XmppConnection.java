/*
 * Implements an XMPP client connection whose own thread writes queued stanza strings to the
 * server, while an inner reader thread polls the socket and parses what arrives. connect() opens a
 * plain socket, starts the reader and queues the stream opening. The reader then answers the
 * server's starttls offer, moves to a secure socket on proceed, and on seeing the PLAIN mechanism
 * queues authentication, roster, presence and discovery requests. Incoming iq, presence and
 * message elements update EntryRegistry and DataStore and call back into gmobi to refresh screens.
 * Outgoing stanzas are strings that the send methods pass to enqueue. The reader, writer,
 * keep-alive thread and caller threads share connected, closing, input, output and xmlParser, and
 * error paths stop the writer, close everything and call doLogin again with the stored
 * credentials.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SocketConnection;

import net.lorvezo.gmobi.Gmobi;

import org.xmlpull.v1.XmlPullParser;

/**
 * The thread itself is the writer: run() drains outQueue to output, so start() must run before
 * anything queued can reach the server.
 */
public final class XmppConnection extends Thread {
    /**
     * Replaced by the secure connection in startTls, so later reads, writes and close() act on
     * whichever socket is current.
     */
    public SocketConnection socket = null;
    /**
     * Set true only after both streams open. The reader loop and keep-alive loop run while it is
     * true, and every error path and close() set it false.
     */
    public boolean connected = false;
    /**
     * Gates sendAuth on the PLAIN text and stops startTls from running twice; close() resets it.
     */
    private boolean tlsActive = false;
    private Gmobi gmobi = null;
    private InputStream input;
    private OutputStreamWriter output;
    private Thread readerThread;
    private SecureConnection sc ;
    /**
     * Only shutdown() sets this; nothing shown sets it back to false. Once true, enqueue refuses
     * new stanzas and the writer loop ends.
     */
    private boolean closing = false;
    /**
     * FIFO of outgoing stanza strings; also the monitor the writer waits on and that enqueue and
     * shutdown notify.
     */
    private Vector outQueue = new Vector();
    /**
     * Reused for every chunk through setInput, replaced with a fresh instance after the TLS
     * switch, and briefly null during that switch.
     */
    private XmlParser xmlParser;
    private ByteArrayInputStream buffer;
    private String username = null;
    private String password = null;
    /**
     * Static, so every connection in the process shares one prefix, created lazily by the first
     * nextId call.
     */
    private static String sessionPrefix = null;
    /**
     * Static and never reset, so ids keep rising across reconnects within the same process.
     */
    private static int idCounter = 0;
    private Thread keepAliveThread;
    private static Random random = new Random();
    /**
     * 72 characters; randomPrefix only indexes 0 to 70.
     */
    private static char[] alphabet = "0123456789abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    public XmppConnection(Gmobi gmob, String un, String pwd) {
        this.gmobi = gmob;
        if(un.indexOf("@") > 0){
            this.username = un.substring(0, un.indexOf("@"));
        }else{
            this.username = un;
        }
        this.password = pwd;
    }

    /** connect opens a socket connection to the server, starts the reader thread
     * and opens the XMPP stream.
     */
    public final void connect() throws Exception {
        // The writer starts first and blocks on the empty queue; the stream opening is only queued
        // at the end of connect(), after output exists.
        start();
        try {
            // Opens the plain client port with timeout notifications enabled (third argument
            // true).
            socket = (SocketConnection) Connector.open("socket://talk.google.com:5222", Connector.READ_WRITE, true);
            socket.setSocketOption(SocketConnection.KEEPALIVE, 2);
            // DELAY 0 turns off write coalescing, so each small stanza goes out at once.
            socket.setSocketOption(SocketConnection.DELAY, 0);
            output = new OutputStreamWriter(socket.openOutputStream(), "UTF-8");
            input = socket.openInputStream();
            // The reader thread's loop depends on this flag, so it must be set before that thread
            // starts below.
            connected = true;
            xmlParser = new XmlParser();
        } catch (java.io.IOException e) {
            ErrorReport error = new ErrorReport("GConnection.connect():IOException e= ", e);
            gmobi.setResponse(error);
            handleFailure(error);
        }
        // Reader thread: repeatedly pulls available bytes into pending and parses each chunk once
        // its tags balance.
        readerThread = new Thread() {
            // Cleared while a chunk is parsed, so readAvailable does not read during parsing;
            // restored afterwards.
            private boolean running = true;
            // Holds received text across polls until it forms a whole chunk.
            public String pending = "";

            public final void run() {
                // readAvailable returns at once when no bytes are waiting, so this loop polls
                // continuously until connected becomes false.
                while (connected) {
                    try {
                        readAvailable(input);
                    } catch (ErrorReport error) {
                        try {
                            error.info = " ReaderHelper.run():1-virhe ";
                            gmobi.setResponse(error);
                            connected = false;
                            shutdown();
                            input = null;
                            close();
                            try {
                                Gmobi instance = Gmobi.getInstance();
                                instance.doLogin(username, password);
                            } catch (Exception ex) {
                                System.out.println("ReaderHelper.run():2-virhe = " + ex.toString());
                                error.info = " ReaderHelper.run():2-virhe ex = " + ex.toString();
                                gmobi.setResponse(error);
                                connected = false;
                                shutdown();
                                input = null;
                                close();
                                gmobi.showError(error);
                            }
                        } catch (Exception e2) {
                            error.info = "ReaderHelper.run():3-virhe e2 = " + e2.toString();
                            gmobi.setResponse(error);
                            connected = false;
                            shutdown();
                            input = null;
                            close();
                            gmobi.showError(error);
                        }
                    }
                }
            }

            // Appends every byte now available, then parses only when pending has more than 3
            // characters, ends with '>' and isWhole agrees. For example, "<message
            // to='a'><body>hi" waits for more input, and the chunk is parsed once
            // "</body></message>" arrives.
            private void readAvailable(InputStream input) throws ErrorReport {
                try {
                    if ((input.available() > 0) && running) {
                        pending = pending + readInput(input);
                        if ((pending.length() > 3) && pending.endsWith(">") && isWhole(pending)) {
                            // Decoding as UTF-8 in parseInput then rebuilds characters that
                            // arrived split across bytes, so a two-byte letter becomes one
                            // character again.
                            byte[] bytes = pending.getBytes("ISO-8859-1"); // one char a byte, as read
                            buffer = new ByteArrayInputStream(bytes);
                            running = false;
                            parseInput(buffer);
                            pending = "";
                            running = true;
                        }
                        // Short leftovers that cannot be a tag are dropped; a lone whitespace
                        // keep-alive from the server, " ", is discarded this way.
                        if (pending.length() < 3) {
                            pending = "";
                        }
                    }
                } catch (java.io.IOException e) {
                    throw new ErrorReport("Fatal error! ReaderHelper.readS():IOException e = ", e);
                } catch (ErrorReport error) {
                    throw error;
                }
            }

            /**
             * parseInput() reads the buffered input and parses the XMPP messages
             * from it.
             */
            private synchronized void parseInput(InputStream inbuf) throws ErrorReport {
                String nodeName;
                try {
                    xmlParser.setInput(new InputStreamReader(inbuf, "UTF-8"));
                    int eventType = xmlParser.eventType;
                    do {
                        if (((nodeName = xmlParser.getText()) != null) && nodeName.equals("PLAIN") && tlsActive) {
                            sendAuth();
                        }
                        if (eventType == XmlPullParser.START_TAG) {
                            nodeName = xmlParser.name;
                            if (nodeName.equals("starttls")) {
                                sendStartTls();
                            } else if (nodeName.equals("proceed")) {
                                // The parser is dropped before startTls builds a new one. The
                                // return skips next(), so the rest of this chunk is abandoned and
                                // parsing resumes on the secure stream.
                                xmlParser = null;
                                startTls();
                                return;
                            } else if (nodeName.equals("iq")) {
                                parseIq(xmlParser);
                            } else if (nodeName.equals("presence")) {
                                parsePresence(xmlParser);
                            } else if (nodeName.equals("message")) {
                                parseMessage(xmlParser);
                            } else if (nodeName.equals("error")) {
                                // The error text is shown, but parsing of the chunk continues.
                                String err = parseStreamError(xmlParser);
                                gmobi.showError(new ErrorReport(err, null)); //stream error;
                            }
                        }
                    } while (((eventType = xmlParser.next()) != XmlPullParser.END_DOCUMENT));
                } catch (java.io.IOException e) {
                    throw new ErrorReport("ReaderHelper.parseInput():IOException e = ", e);
                } catch (NestedException e2) {
                    throw new ErrorReport("ReaderHelper.parseInput():XmlPullParserException e2 = ", e2);
                } catch (ErrorReport error) {
                    throw error;
                }
            }

            /** parseStreamError collects the tag names of a stream error
             * into an error message.
             */
            private String parseStreamError(XmlParser p) throws ErrorReport {
                StringBuffer eString = new StringBuffer();
                eString.append("Fatal Stream error, please close application and try again. Stream error cause: ");
                int eventType = 0;
                boolean done = false;
                try {
                    while (!done) {
                        eventType = p.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            eString.append(p.getName());
                            eString.append(" ");
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (p.getName().equals("error")) {
                                done = true;
                            }
                        }
                    }
                } catch (java.io.IOException e) {
                    throw new ErrorReport("ReaderHelper.parseStreamError():IOException e = ", e);
                } catch (NestedException e2) {
                    throw new ErrorReport("ReaderHelper.parseStreamError():XmlPullParserException e2 = ", e2);
                }
                return eString.toString();
            }

            /**
             * parseIq handles an iq stanza: errors, roster, mail notifications.
             */
            private void parseIq(XmlParser p) throws ErrorReport {
                try {
                    String id = p.getAttributeValue("", "id");
                    String iqType = p.getAttributeValue("", "type");
                    int eventType = 0;
                    String nsp = null;
                    boolean done = false;
                    while (!done) {
                        eventType = p.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            String nodeName = p.getName();
                            nsp = p.getNamespace();
                            if (nodeName.equals("error")) {
                                String errorSig = p.getAttributeValue("", "code");
                                StringBuffer eString = new StringBuffer();
                                eString.append("Error Code = ");
                                eString.append(errorSig);
                                // Copied into sendHint below, so 403 is the only code that leaves
                                // it false.
                                boolean terminate = true;

                                if (errorSig.equals("403")) {
                                    eString.append(" Error reason: Username or password not correct. Please try again. ");
                                    terminate = false;
                                } else {
                                    eString.append(" Fatal error, please close application and try again. ");
                                }
                                eString.append(" ");
                                done = true;
                                connected = false;
                                shutdown();

                                ErrorReport error = new ErrorReport(eString.toString(), null);
                                error.sendHint = terminate;
                                gmobi.showError(error);


                            } else if (nodeName.equals("query") && nsp.equals("jabber:iq:auth")) {
                            } else if (nodeName.equals("query")) {
                                String xmlns = p.getAttributeValue("", "xmlns");
                                if (xmlns.equals("jabber:iq:roster")) {
                                    parseRoster(p); //roster has been received
                                    // Only a pushed roster "set" with an id gets a result reply
                                    // echoing that id; the roster "get" answer needs none.
                                    if (iqType != null) {
                                        if ((id != null) && iqType.equals("set")) {
                                            sendIqResult(id);
                                        }
                                    }
                                }
                            } else if (nodeName.equals("query") && nsp.equals("jabber:iq:register")) {
                            } else if (nodeName.equals("feature")) {
                                String var = p.getAttributeValue("", "var");
                                if (var.equals("google:mail:notify")) {
                                    requestMailNotify();
                                }
                            } else if (nodeName.equals("mailbox")) {
                                parseEmails(p);
                            } else if (nodeName.equals("new-mail")) {
                                // The server's push id is echoed in the acknowledgement, which
                                // then asks for the mailbox again.
                                acknowledgeNewMail(id);
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (p.getName().equals("iq")) {
                                done = true;
                            }
                        }
                    }
                } catch (java.io.IOException e) {
                    throw new ErrorReport("ReaderHelper.parseIQ():IOException e = ", e);
                } catch (NestedException e2) {
                    throw new ErrorReport("ReaderHelper.parseIQ():XmlPullParserException e2 = ", e2);
                } catch (ErrorReport error) {
                    throw error;
                }
            }

            /**
             * parseRoster stores the received roster items and shows the roster list.
             */
            private void parseRoster(XmlParser p) throws ErrorReport {
                try {
                    RosterItem currentItem;
                    int eventType = 0;
                    boolean done = false;
                    while (!done) {
                        eventType = p.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (p.getName().equals("item")) {
                                String jid = p.getAttributeValue("", "jid");
                                String name = p.getAttributeValue("", "name");
                                String subscription = p.getAttributeValue("", "subscription");
                                currentItem = new RosterItem(jid, name, subscription);
                                EntryRegistry.getInstance().putEntry(jid, currentItem);
                            }
                            if (p.getName().equals("group")) {
                                // groups are not in use at the moment
                                p.nextText();
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (p.getName().equals("item")) {
                            }
                            if (p.getName().equals("query")) {
                                done = true;
                                gmobi.showRosterList();


                            }
                        }
                    }
                } catch (java.io.IOException e) {
                    throw new ErrorReport("ReaderHelper.parseRoster():IOException e = ", e);
                } catch (NestedException e2) {
                    throw new ErrorReport("ReaderHelper.parseRoster():XmlPullParserException e2 = ", e2);
                }
            }

            // Builds one EmailMessage per mail-thread-info element. Sender, subject and snippet
            // fill the current message, which is stored when its element closes. At </mailbox> the
            // alert count is shown. Errors are shown here instead of thrown, so the chunk's
            // parsing goes on.
            private void parseEmails(XmlParser p) {
                try {
                    EmailMessage m = null;
                    int eventType = 0;
                    boolean done = false;
                    while (!done) {
                        eventType = p.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (p.getName().equals("mail-thread-info")) {
                                m = new EmailMessage();
                                m.date = p.getAttributeValue("", "date");
                                m.url = p.getAttributeValue("", "url");
                            }
                            if (p.getName().equals("sender")) {
                                m.sender = p.getAttributeValue("", "address");
                                m.senderName = p.getAttributeValue("", "name");
                            }
                            if (p.getName().equals("subject")) {
                                m.subject = p.nextText();
                            }
                            if (p.getName().equals("snippet")) {
                                m.body = p.nextText();
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (p.getName().equals("mail-thread-info")) {

                                DataStore.getInstance().addAlert(m);

                            }
                            if (p.getName().equals("mailbox")) {
                                done = true;

                                gmobi.showEmailAlert(DataStore.getInstance().getAlertCount());

                            }
                        }
                    }
                } catch (java.io.IOException ex) {
                    // running is also restored by readAvailable after parseInput returns; it is
                    // set here as well before the error is shown.
                    running = true;
                    gmobi.showError(new ErrorReport("Fatal error! Please close application and try again. Problems with reading emails, use Gmail to read mails. ", "ReaderHelper.parseEmails():IOException e =  ",ex));
                } catch (NestedException ex2) {
                    running = true;
                    gmobi.showError(new ErrorReport("Fatal error! Please close application and try again. Problems with reading emails, use Gmail to read mails. ", "ReaderHelper.parseEmails():ParserException e2 =  ",ex2));
                }
            }

            /**
             * parsePresence updates the roster item of the sender and shows the roster list.
             */
            private void parsePresence(XmlParser p) throws ErrorReport {
                try {
                    int eventType = 0;
                    String tag = null;
                    boolean done = false;
                    String statusMessage = null;
                    String show = null;
                    String type = p.getAttributeValue("", "type");
                    String from = p.getAttributeValue("", "from");

                    String bareJid;
                    if (from.indexOf("/") > 0) {
                        bareJid = from.substring(0, from.indexOf("/"));
                    } else {
                        bareJid = from;
                    }

                    if ((type != null) && type.equals("subscribe")) {
                        gmobi.showSubscribeAlert(bareJid);
                    }

                    while (!done) {
                        eventType = p.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            tag = p.getName();
                            if (tag.equals("status")) {
                                statusMessage = p.nextText();
                            } else if (tag.equals("show")) {
                                show = p.nextText();
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (p.getName().equals("presence")) {
                                RosterItem item = EntryRegistry.getInstance().getEntry(bareJid);
                                if (item != null) {
                                    item.setPresence(type);
                                    item.statusMessage = statusMessage;
                                    item.setLastPresence(show);
                                    EntryRegistry.getInstance().putEntry(item.jid, item);
                                }
                                done = true;
                            }
                        }
                    }

                    // notify roster screen
                    gmobi.showRosterList();
                } catch (java.io.IOException e) {
                    throw new ErrorReport("ReaderHelper.parsePresence():IOException e = ", e);
                } catch (NestedException e2) {
                    throw new ErrorReport("ReaderHelper.parsePresence():XmlPullParserException e2 = ", e2);
                }
            }

            /**
             * parseMessage adds a received chat message to the conversation of the sender.
             */
            private void parseMessage(XmlParser p) throws ErrorReport {
                try {
                    String nodeName;
                    int eventType = 0;
                    String content = null;
                    String subject = null;
                    boolean done = false;

                    String from = p.getAttributeValue("", "from");

                    String bareJid;

                    if (from.indexOf("/") > 0) {
                        bareJid = from.substring(0, from.indexOf("/"));
                    } else {
                        bareJid = from;
                    }


                    while (!done) {
                        eventType = p.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            nodeName = p.getName();
                            if (nodeName.equals("subject")) {
                                if (subject == null) {
                                    subject = p.nextText();
                                }
                            } else if (nodeName.equals("body")) {
                                content = p.nextText();
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            // Checks for a missing body first, so a message without one ends
                            // without touching DataStore.
                            if (p.getName().equals("message") && content == null) {
                                done = true; // no body, such as a typing notice
                            } else if (p.getName().equals("message")) {

                                LineList entry = DataStore.getInstance().getContact(bareJid);
                                if (entry==null) entry=new LineList();
                                entry.addFirst(timestamp("<< ",content ));

                                DataStore.getInstance().putContact(bareJid, entry);
                                done = true;
                                gmobi.showConversation(bareJid,false);
                            }
                        }
                    }
                } catch (java.io.IOException e) {
                    throw new ErrorReport("ReaderHelper.parseMessage():IOException e = ", e);
                } catch (NestedException e2) {
                    throw new ErrorReport("ReaderHelper.parseMessage():XmlPullParserException e2 = ", e2);
                } catch (Exception e3) {
                    throw new ErrorReport("ReaderHelper.parseMessage():Exception e3 = ", e3);
                }
            }

            // Reads as many bytes as available() reported and widens each byte to a char from 0 to
            // 255. A multi-byte UTF-8 character therefore becomes several chars here until
            // readAvailable re-encodes them.
            private String readInput(InputStream input) throws ErrorReport {
                StringBuffer buf = new StringBuffer();
                int inlen = 0;
                try {
                    inlen = input.available();
                    for (int i = 0; i < inlen; i++) {
                        int inchar;
                        if ((inchar = input.read()) != -1) {
                            buf.append((char) inchar);
                        } else {
                            break;
                        }
                    }
                } catch (java.io.IOException e) {
                    throw new ErrorReport("ReaderHelper.readInput():IOException e = ", e);
                }
                return buf.toString();
            }
        }; // end readerThread
        // The reader runs before the stream opening is queued, so the server's first reply is not
        // missed.
        readerThread.start();
        sendStreamOpen();
    }

    /**
     * Same teardown and re-login path as the reader's catch. Because shutdown() runs before
     * close(), close()'s unavailable presence is refused by enqueue, and only the sleeps and
     * stream closing happen.
     */
    private void handleFailure(ErrorReport error) {
        try {
            error.info = " GConnection.autoConnect():1-virhe ";
            gmobi.setResponse(error);
            connected = false;
            shutdown();
            input = null;
            close();
            try {
                Gmobi instance = Gmobi.getInstance();
                instance.doLogin(username, password);
            } catch (Exception ex) {
                error.info = " GConnection.autoConnect():2-virhe ex = " + ex.toString();
                gmobi.setResponse(error);
                connected = false;
                shutdown();
                input = null;
                close();
                gmobi.showError(error);
            }
        } catch (Exception e2) {
            error.info = "GConnection.autoConnect():3-virhe e2 = " + e2.toString();
            gmobi.setResponse(error);
            connected = false;
            shutdown();
            input = null;
            close();
            gmobi.showError(error);
        }
    }

    /** close disconnects from the server and closes all streams and the socket.
     *
     */
    public final void close() {

        sendUnavailable();

        // wait to flush
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            gmobi.setResponse(new ErrorReport("GConnection.close()-sleep:ex= ", e));
        }

        connected = false;
        shutdown();
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            gmobi.setResponse(new ErrorReport("GConnection.close()-quit:ex= ", e));
        }
        if (input != null) {
            try {
                input.close();
                input = null;
                connected = false;
            } catch (java.io.IOException e) {
                gmobi.setResponse(new ErrorReport("GConnection.close()-in:e= ", e));
            }
        }
        if (output != null) {
            try {
                output.close();
                output = null;
                connected = false;
            } catch (java.io.IOException e) {
                gmobi.setResponse(new ErrorReport("GConnection.close()-out:e= ", e));
            }
        }
        try {
            // The generic catch also covers a socket that was never opened.
            socket.close();
        } catch (Exception e) {
            gmobi.setResponse(new ErrorReport("GConnection.close()-socket:e= ", e));
        }
        connected = false;
        tlsActive = false;
    }

    /**
     * Removes the queue head under the lock but writes outside it, so enqueue callers never wait
     * on socket I/O. An empty queue makes it wait until enqueue or shutdown notifies, and it
     * re-checks closing on each pass. Stanzas still queued when closing turns true are not
     * written.
     */
    public final void run() {
        while (!closing) {
            Object nextObject = null;
            synchronized (outQueue) {
                if (outQueue.size() > 0) {
                    nextObject = outQueue.elementAt(0);
                    outQueue.removeElementAt(0);
                } else if (!closing) {
                    try {
                        outQueue.wait();
                    } catch (InterruptedException e) {
                        ErrorReport error = new ErrorReport("GConnection.run():InterruptedException e= ", e);
                        gmobi.setResponse(error);
                        handleFailure(error);
                    }
                }
            }
            if (nextObject != null) {
                String outString = (String) nextObject;
                try {
                    // Uses whatever output is current, so stanzas queued after the TLS switch go
                    // to the secure stream.
                    output.write(outString, 0, outString.length());
                    output.flush();
                } catch (java.io.IOException e) {
                    ErrorReport error = new ErrorReport("GConnection.run():IOException e= ", e);
                    gmobi.setResponse(error);
                    handleFailure(error);
                }
            }
        }
    }

    /**
     * Returns false once shutdown has run, and the stanza is then dropped. notify wakes the single
     * writer waiting on the queue.
     */
    public final boolean enqueue(Object obj) {
        synchronized (outQueue) {
            if (!closing) {
                outQueue.addElement(obj);
                outQueue.notify();
                return true;
            }
            return false;
        }
    }

    /**
     * The notify wakes a waiting writer so it sees closing and leaves its loop.
     */
    public final void shutdown() {
        synchronized (outQueue) {
            closing = true;
            outQueue.notify();
        }
    }

    /**
     * nextId returns a stanza id made of the session prefix and a running counter.
     */
    private String nextId() {
        if (sessionPrefix == null) {
            sessionPrefix = randomPrefix();
        }

        String id = sessionPrefix + "-" + Integer.toString(idCounter);
        idCounter++;
        return id;
    }

    /**
     * nextInt() % 71 lies between -70 and 70, and abs maps it to an index from 0 to 70.
     */
    private static String randomPrefix() {
        char[] prefix = new char[5];
        for (int i = 0; i < prefix.length; i++) {
            prefix[i] = alphabet[Math.abs(random.nextInt() % 71)];
        }
        return new String(prefix);
    }

    // escapes the XML special characters of text placed into a stanza
    private static String escapeXml(String text) {
        // Null comes back as null, and string concatenation then writes it as the text "null".
        if (text == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Works character by character, so an ampersand is never escaped twice: "a<b & c"
            // becomes "a&lt;b &amp; c".
            if (ch == '&') {
                escaped.append("&amp;");
            } else if (ch == '<') {
                escaped.append("&lt;");
            } else if (ch == '>') {
                escaped.append("&gt;");
            } else if (ch == '"') {
                escaped.append("&quot;");
            } else if (ch == '\'') {
                escaped.append("&apos;");
            } else {
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    // whole when each tag opened in text, but the stream's own, is closed in it too
    private static boolean isWhole(String text) {
        // Starts at -1 when the text holds the stream opening, cancelling that tag's +1. Example:
        // a stream opening, then "<stream:features>", "<starttls .../>" and "</stream:features>"
        // go -1, 0, 1, 1, 0, so the text is whole.
        int depth = text.indexOf("<stream:stream") >= 0 ? -1 : 0;
        for (int i = text.indexOf('<'); i >= 0; i = text.indexOf('<', i + 1)) {
            char next = text.charAt(i + 1);
            if (next == '/') {
                depth--;
            } else if (next != '?' && next != '!' && text.charAt(text.indexOf('>', i) - 1) != '/') {
                depth++;
            }
        }
        return depth <= 0;
    }

    /**
     * Sent once on the plain socket and again on the secure socket, as each new stream needs its
     * own opening.
     */
    private void sendStreamOpen() {
        String s = "<stream:stream to=\"gmail.com\" " +
                "xmlns=\"jabber:client\" " +
                "xmlns:stream=\"http://etherx.jabber.org/streams\" " +
                "version=\"1.0\">";
        enqueue(s);
    }

    /**
     * Sent in reply to the starttls feature; the server's proceed answer then triggers startTls in
     * parseInput.
     */
    private void sendStartTls() {
        String s = "<starttls xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>";
        enqueue(s);
    }

    /**
     * Queues five stanzas without waiting for replies: credential auth with the fixed resource, a
     * roster get, an initial presence, disco info and a presence carrying the stored custom
     * status. The writer sends them in this order.
     */
    private void sendAuth() {
        String s = "<iq id=\"" + nextId() + "\" type=\"set\"><query xmlns=\"jabber:iq:auth\"><username>" +
                escapeXml(username) + "</username><password>" + escapeXml(password) + "</password><resource>Gmobi</resource></query></iq>";
        enqueue(s);

        // get roster for iq get

        s = "<iq id=\"" + nextId() + "\" type=\"get\"><query xmlns=\"jabber:iq:roster\"></query></iq>";
        enqueue(s);

        s = "<presence id=\"" + nextId() + "\"></presence>";
        enqueue(s);

        // send disco info

        sendDiscoInfo();
        // presence available
        sendPresence("",AppResources.getInstance().getCustomMessage());

    }

    /**
     * The presence and the stream closing go out in one write, so the stream ends right after the
     * server learns the user is offline.
     */
    private void sendUnavailable() {
        String from = "" + username + "@gmail.com/Gmobi";
        String s = "<presence id=\"" + nextId() + "\" type=\"unavailable\" from=\"" + from + "\"/></stream:stream>";
        enqueue(s);
    }

    /**
     * @param showMe
     * @param status
     */
    public final void sendPresence(String showMe, String status) {
        String s = "<presence id=\"" + nextId() + "\">" + "<show>" + showMe + "</show><status>" + escapeXml(status) + "</status></presence>";
        enqueue(s);
    }

    /**
     * The reply reaches parseIq, whose feature branch calls requestMailNotify when mail
     * notification is offered.
     */
    public final void sendDiscoInfo() {
        String s = "<iq id=\"" + nextId() + "\" type=\"get\" to=\"gmail.com\">" +
                "<query xmlns=\"http://jabber.org/protocol/disco#info\"/></iq>";
        enqueue(s);
    }

    /**
     * Clears stored alerts first, so the mailbox reply rebuilds the list and the shown count
     * covers only that reply.
     */
    public final void requestMailNotify() {
        DataStore.getInstance().clearAlerts();
        String from = "" + username + "@gmail.com/Gmobi";
        String to = "" + username + "@gmail.com";
        String s = "<iq id=\"" + nextId() + "\" type=\"get\" from=\"" + from + "\" to=\"" + to + "\">" +
                "<query xmlns=\"google:mail:notify\" /></iq>";
        enqueue(s);
    }

    /**
     *
     * @param id
     */
    public final void acknowledgeNewMail(String id) {
        String from = "" + username + "@gmail.com";
        String to = "" + username + "@gmail.com/Gmobi";
        String s = "<iq id=\"" + id + "\" type=\"result\" from=\"" + from + "\" to=\"" + to + "\"></iq>";
        enqueue(s);
        // request new mail alerts now
        requestMailNotify();
    }

    /**
     *
     * @param id
     */
    public final void sendIqResult(String id) {

        String s = "<iq id=\"" + id + "\" type=\"result\"></iq>";
        enqueue(s);
    }

    /**
     *
     * @param address
     */
    public final void sendSubscribe(String address) {
        String id = nextId();
        String s = "<iq id=\"" + id + "\" type=\"set\"><query xmlns=\"jabber:iq:roster\">" +
                "<item jid=\"" + address + "\" /></query></iq>";
        enqueue(s);
        String s2 = "<presence id=\"" + nextId() + "\" to=\"" + address + "\" type=\"subscribe\"></presence>";
        enqueue(s2);
    }

    /**
     *
     * @param address
     */
    public final void removeContact(String address) {
        EntryRegistry.getInstance().removeEntry(address);
        String s2 = "<presence id=\"" + nextId() + "\" to=\"" + address + "\" type=\"unsubscribed\"></presence>";
         enqueue(s2);
        String id = nextId();
        String s = "<iq id=\"" + id + "\" type=\"set\"><query xmlns=\"jabber:iq:roster\">" +
                "<item jid=\"" + address + "\" subscription=\"remove\" /></query></iq>";
        enqueue(s);
    }

    /**
     *
     * @param address
     */
    public final void approveSubscription(String address) {
        String s2 = "<presence id=\"" + nextId() + "\" to=\"" + address + "\" type=\"subscribed\"></presence>";
         enqueue(s2);
         sendSubscribe(address);
    }

    /**
     *
     * @param address
     */
    public final void rejectSubscription(String address) {
        String s2 = "<presence id=\"" + nextId() + "\" to=\"" + address + "\" type=\"unsubscribed\"></presence>";
         enqueue(s2);
    }

    /**
     *
     * @param address
     * @param message
     */
    public final void sendChatMessage(String address, String message) {
        String s = "<message id=\"" + nextId() + "\" to=\"" + address + "\" type=\"chat\"><body>" + escapeXml(message) + "</body></message>";
        enqueue(s);
        LineList entry = DataStore.getInstance().getContact(address);
        if (entry==null) entry=new LineList();
        entry.addFirst(timestamp(">> ",message ));
        DataStore.getInstance().putContact(address, entry);
        gmobi.showConversation(address,true);
    }

    /** startTls opens a secure connection to the server.
     * The input and output streams and the parser are reset to the
     * secure socket, and the stream is opened again.
     */
    private void startTls() {
        if (!tlsActive) {
            try {
                sc = (SecureConnection) Connector.open("ssl://talk.google.com:5223");
                socket = sc;
                socket.setSocketOption(SocketConnection.KEEPALIVE, 2);
                socket.setSocketOption(SocketConnection.DELAY, 0);
                input = socket.openInputStream();
                output = new OutputStreamWriter(socket.openOutputStream(), "UTF-8");
                tlsActive = true;
                xmlParser = new XmlParser();
            } catch (Exception e) {
                ErrorReport error = new ErrorReport("GConnection.startTLS():Exception e = ", e);
                gmobi.setResponse(error);
                handleFailure(error);
            }

            sendStreamOpen();

            // keep the connection alive by sending a space every 5 minutes
            keepAliveThread = new Thread() {
                public final void startThread() {
                    super.start();
                }

                // Queues a single space every five minutes; whitespace between stanzas keeps the
                // connection alive. The loop checks connected only after each sleep, and enqueue
                // ignores the space once shutdown has run.
                public final void run() {
                    while (connected) {
                        try {
                            Thread.sleep(300000); // every 5 minutes we send a space
                        } catch (Exception ex) {
                        }
                        enqueue(" ");
                    }
                }
            }; // keepAliveThread
            keepAliveThread.start();
        }
    }


    /**
     * Builds prefix, then a zero-padded 24-hour "[HH:MM] ", then content: prefix "<< " at 9:05
     * with "hi" gives "<< [09:05] hi".
     */
    private static String timestamp(String prefix, String content) {
        StringBuffer timeblock = new StringBuffer();
        StringBuffer outputBuffer = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        timeblock.append("[");
        String hours = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        timeblock.append(hours.length() < 2 ? "0" + hours : hours);
        timeblock.append(":");
        String minutes = Integer.toString(calendar.get(Calendar.MINUTE));
        timeblock.append(minutes.length() < 2 ? "0" + minutes : minutes);
        timeblock.append("] ");

        outputBuffer.append(prefix);
        outputBuffer.append(timeblock.toString());
        outputBuffer.append(content);
        return  outputBuffer.toString();
    }

}
