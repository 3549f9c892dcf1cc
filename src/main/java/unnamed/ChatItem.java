/*
 * Draws a one-line horizontal chooser for chats, 15 pixels high and as wide as the current screen.
 * It shows the contact's presence icon and login with left and right arrows. ChatForm sets its
 * range and selection through update(); key presses in traverse move selected within that range
 * and notify the form. Navigation needs two steps: the first traversal only takes focus, and later
 * left and right presses change the page.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.lorvezo.gmobi.Gmobi;

public final class ChatItem extends CustomItem {

    /**
     * Inclusive bounds; lastIndex is stored one below the count given to update().
     */
    private int firstIndex;
    private int lastIndex;
    /**
     * Read directly by ChatForm after notifyStateChanged to learn the new page.
     */
    public int selected = -1;
    private Image leftArrow;
    private Image rightArrow;
    private Image avatar;
    private boolean focused = false;
    // name of the selected buddy the chat replies to
    private String chatName;

    public ChatItem() throws IOException {
        super("");
        leftArrow = Image.createImage("/leftarrow.png");
        rightArrow = Image.createImage("/rightarrow.png");
    }

    /**
     * lastIndex arrives as a count and becomes an inclusive bound: update(0, 3, 1, name) allows
     * 0..2 with 1 selected.
     */
    public final void update(int firstIndex, int lastIndex, int selected, String chatName) {
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex - 1;
        this.selected = selected;
        this.chatName = chatName;
        repaint();
    }

    public final int getMinContentWidth() {
        Gmobi gmobi = Gmobi.getInstance();
        // Without a current screen, a fixed width of 174 pixels is used.
        if (gmobi != null && gmobi.getDisplay().getCurrent() != null) {
            // take full screen width
            return gmobi.getDisplay().getCurrent().getWidth();
        } else {
            return 174;
        }
    }

    public final int getMinContentHeight() {
        return 15;
    }

    public final int getPrefContentWidth(int i) {
        Gmobi gmobi = Gmobi.getInstance();
        if (gmobi != null && gmobi.getDisplay().getCurrent() != null) {
            // take full screen width
            return gmobi.getDisplay().getCurrent().getWidth();
        } else {
            return 174;
        }
    }

    public final int getPrefContentHeight(int i) {
        return 15;
    }

    public final void paint(Graphics g, int w, int h) {
        g.setFont( Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL) );
        Font font = g.getFont();
        // Vertical offset that centers one line of text in the item's height.
        int centerY = (h - font.getHeight()) / 2;
        Display display = Gmobi.getInstance().getDisplay();

        int c = g.getColor();
        g.setColor(0xeeeeee); // rectangle color
        g.fillRect(0, 0, w, h);
        g.setColor(display.getColor(Display.COLOR_BORDER)); // border color
        g.drawRect(0, 0, w - 1, h - 1);
        g.setColor( c);
        // get avatar image
		AppResources rc = AppResources.getInstance();
		EntryRegistry er = EntryRegistry.getInstance();
		RosterItem ri = er.getEntry( this.chatName);
		// The icon follows the roster entry's presence code, so it is looked up again on every
		// paint.
		this.avatar = rc.getIcon( ri.presenceCode);
        
        // get name of current contact
        String login = this.chatName.substring( 0, this.chatName.indexOf("@"));
     
        	 // draw text to the right of the avatar
            int x2 = (w - font.stringWidth( login))/2;
            
            // The login, the text before '@' (for example "alice" from "alice@host"), is centered
            // horizontally.
            g.drawString( login, x2, centerY + 2, Graphics.LEFT | Graphics.TOP);
            
        // draw avatar image to the left(-15 px) of the text
        	g.drawImage( this.avatar, (x2-15), (15 - avatar.getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);

        
        // Arrows hide at the ends of the range, so with a single page neither arrow is drawn.
        if (selected != firstIndex) {
            g.drawImage(this.leftArrow, 5, (15 - leftArrow.getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }
        if (selected != lastIndex) {
            g.drawImage(this.rightArrow, w - 5 - rightArrow.getWidth(),
                    (15 - rightArrow.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }

    }

    public final boolean traverse(int dir, int viewportWidth,
            int viewportHeight, int visRect_inout[]) {
        // The first traversal only takes focus; returning true keeps focus inside the item.
        if (!focused) { // the first time - use extra click on it
            focused = true;
            return true;
        }
        switch (dir) {
        case Canvas.UP:
        // Up and down give focus back and return false, so the form can move to the next item; the
        // next entry takes focus again.
        case Canvas.DOWN:
            focused = false;
            return false;
        case Canvas.LEFT:
            selected--;
            // At the left end the selection is clamped and nothing is notified or repainted.
            if (selected < firstIndex) {
                selected = firstIndex;
                break;
            }
            // Only a real change notifies the form listener, which is ChatForm.itemStateChanged.
            notifyStateChanged();
            repaint();
            break;
        case Canvas.RIGHT:
            selected++;
            if (selected > lastIndex) {
                selected = lastIndex;
                break;
            }
            notifyStateChanged();
            repaint();
            break;

        default:
        }
        return true;
    }

}
