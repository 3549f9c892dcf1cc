/*
 * Walks the Old chats screens. It first opens them with whatever is stored, then saves an empty
 * chat with carol and a chat with one sent message to dave, and reads the dave one back. After a
 * restart it checks that this chat was kept in the record store; after deleting it and restarting
 * again, it checks that the chat is gone. The emulator is restarted in the same JVM, so the record
 * store files survive Exit.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ChatForm;
import unnamed.RecordStorage;
import unnamed.SaveChatForm;

public class SavedChatsTest {
    @Test
    public void aSavedChatIsListedReadKeptAndDeleted() throws Exception {
        Phone.login("alice", "wonderland");
        Phone.command("Old chats");
        Phone.waitFor("Your old chats");
        // Read and Delete run before any chat is chosen, and the following Back must still reach
        // Contacts.
        Phone.command("Read");
        Phone.command("Delete");
        Phone.command("Back");
        Phone.waitFor("Contacts");
        Phone.select("carol@gmail.com");
        Phone.waitFor("Chat");
        Phone.command("Save chat...");
        Phone.waitFor("Save chat");
        Phone.fields("Nothing yet");
        Phone.command("Save");
        Phone.waitFor("Chat");
        Phone.command("Back");
        Phone.waitFor("Contacts");
        Phone.select("dave@gmail.com");
        ((ChatForm) Phone.waitFor("Chat")).inputField.setString("Dinner at eight");
        Phone.command("Send");
        Phone.until("sent", () -> Phone.text().contains("Dinner at eight"));
        Phone.command("Save chat...");
        SaveChatForm save = (SaveChatForm) Phone.waitFor("Save chat");
        // The offered name is the contact's local part, an underscore, two digits, three capital
        // letters and four digits, another underscore, and the time.
        assertTrue(save.chatNameField.getString(), save.chatNameField.getString().matches("dave_\\d\\d[A-Z]{3}\\d{4}_\\d\\d:\\d\\d:\\d\\d"));
        Phone.fields("Dinner plans");
        Phone.command("Save");
        Phone.waitFor("Chat");
        Phone.command("Back");
        Phone.waitFor("Contacts");
        Phone.command("Old chats");
        Phone.waitFor("Your old chats");
        Phone.select("Dinner plans");
        Phone.command("Read");
        Phone.waitFor("Dinner plans");
        // A whole-text match, so the saved chat shows only the one sent line.
        assertTrue(Phone.text(), Phone.text().matches(">> \\[\\d\\d:\\d\\d\\] Dinner at eight\n\n"));
        Phone.command("Back");
        Phone.waitFor("Your old chats");
        Phone.command("Back");
        Phone.waitFor("Contacts");
        Phone.command("Exit");

        Phone.start();
        // Read from the record store right after the restart, before any login.
        assertTrue(RecordStorage.getInstance().loadChats().get("Dinner plans").toString().contains("Dinner at eight"));
        Phone.connect("alice", "wonderland");
        Phone.command("Old chats");
        Phone.waitFor("Your old chats");
        Phone.select("Dinner plans");
        Phone.command("Delete");
        // Rows are polled on the old chats list until the name is gone.
        Phone.until("deleted", () -> !Phone.rows().contains("Dinner plans"));
        Phone.command("Back");
        Phone.waitFor("Contacts");
        Phone.command("Exit");
        Phone.start();
        // The second restart shows the deletion reached the store as well.
        assertFalse(RecordStorage.getInstance().loadChats().containsKey("Dinner plans"));
    }
}
