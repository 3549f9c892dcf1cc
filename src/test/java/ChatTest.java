/*
 * Drives a full chat as alice with bob and carol online. A message with XML-special characters
 * goes to bob, then bob's replies come back, one of them split over two writes. Carol's message
 * opens a second chat, the test pages between the two chats, and then closes one. Chat text lists
 * the newest line first, with outgoing lines marked ">> " and incoming ones "<< ".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.ChatForm;
import unnamed.ChatItem;

public class ChatTest {
    /**
     * Regex for the "[hh:mm] " time stamp written after each direction mark.
     */
    private static final String TIME = "\\[\\d\\d:\\d\\d\\] ";

    @Test
    public void messagesGoBothWaysAndChatsPageCloseAndGoBack() throws Exception {
        Peer bob = new Peer("bob", "builder");
        bob.send("<presence/>");
        Peer carol = new Peer("carol", "singer");
        carol.send("<presence/>");
        Phone.login("alice", "wonderland");
        Phone.select("bob@gmail.com");
        ChatForm chat = (ChatForm) Phone.waitFor("Chat");
        // The ampersand, angle brackets and quotes must be escaped on the way out, since bob's
        // body text is expected back exactly as typed.
        chat.inputField.setString("Fish & chips <at> \"Joe's\"?");
        Phone.command("Send");
        bob.await("message", "from=\"alice@gmail.com/Gmobi\"");
        assertEquals("Fish & chips <at> \"Joe's\"?", bob.await("message").childText("body"));
        assertTrue(Phone.text(), Phone.text().matches("(?s).*>> " + TIME + "Fish & chips <at> \"Joe's\"\\?\n.*"));

        bob.send("<message to='alice@gmail.com' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
        bob.send("<message to='alice@gmail.com' type='chat'><body>Sounds good, grüße</body></message>");
        Phone.until("bob's reply", () -> Phone.text().contains("Sounds good"));
        // The whole-text match shows the composing notice added no line: the reply sits directly
        // above alice's message.
        assertTrue(Phone.text(), Phone.text().matches("(?s)<< " + TIME + "Sounds good, grüße\n>> " + TIME + "Fish.*"));

        // a stanza that comes in two reads, the first ending at a tag
        ChatServer.Session session = Phone.server.sessions.get("alice@gmail.com");
        session.send("<message from='bob@gmail.com/peer' type='chat'><body>Split in two</body>");
        // The pause lets the first part reach the phone alone, so the message may only appear once
        // the closing tag has arrived.
        Thread.sleep(300);
        session.send("</message>");
        Phone.until("the whole message", () -> Phone.text().contains("Split in two"));
        assertTrue(Phone.text(), Phone.text().matches("(?s)<< " + TIME + "Split in two\n<< " + TIME + "Sounds good.*"));

        carol.send("<message to='alice@gmail.com' type='chat'><body>Hi from Carol</body></message>");
        Phone.until("carol's chat", () -> Phone.text().contains("Hi from Carol"));
        ChatItem pager = (ChatItem) chat.get(0);
        int[] area = new int[4];
        // While carol's chat is showing, bob's page lies to the right when carol's page has index
        // 0, and to the left otherwise.
        int toBob = pager.selected == 0 ? Canvas.RIGHT : Canvas.LEFT;
        pager.traverse(toBob, 100, 100, area);
        pager.traverse(toBob, 100, 100, area);
        Phone.until("bob's chat again", () -> Phone.text().contains("Sounds good"));
        pager.traverse(toBob == Canvas.RIGHT ? Canvas.LEFT : Canvas.RIGHT, 100, 100, area);
        Phone.until("carol's chat again", () -> Phone.text().contains("Hi from Carol"));

        Phone.command("Close chat");
        Phone.waitFor("Contacts");
        Phone.select("carol@gmail.com");
        Phone.waitFor("Chat");
        // A closed chat keeps no history: reopening carol's chat shows one empty text item, so
        // text() gives just "\n".
        assertEquals("\n", Phone.text());
        Phone.command("Back");
        Phone.waitFor("Contacts");
    }
}
