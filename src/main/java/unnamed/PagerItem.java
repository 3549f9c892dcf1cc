/*
 * Draws a 15-pixel counter bar such as "3/5" with left and right arrows for paging through stored
 * alerts. MailForm sets its bounds and selection through setRange. traverse moves selected on left
 * and right presses, repaints, and notifies the form, which reads selected back. The first
 * traversal only takes focus; up or down give it back to the form.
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

public final class PagerItem
    extends CustomItem
{

    private int firstIndex;
    /**
     * Inclusive bound, one below the count given to setRange.
     */
    private int lastIndex;
    /**
     * Public because MailForm reads it after notifyStateChanged.
     */
    public int selected = -1;
    private Image leftArrow;
    private Image rightArrow;

    private boolean focused = false;

    public PagerItem()
        throws IOException
    {
        super("");
        leftArrow = Image.createImage("/leftarrow.png");
        rightArrow = Image.createImage("/rightarrow.png");
    }

    /**
     * The count becomes an inclusive bound: setRange(0, 5, 2) allows 0..4 with 2 selected. There
     * is no repaint here.
     */
    public final void setRange(int firstIndex, int lastIndex, int selected) {
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex-1;
        this.selected = selected ;
    }

    public final int getMinContentWidth()
    {
        Gmobi gmobi = Gmobi.getInstance();
        if( gmobi!=null &&
            gmobi.getDisplay().getCurrent() !=null) {
            // take full screen width
            return gmobi.getDisplay().getCurrent().getWidth();
        } else {
            return 174;
        }
    }

    public final int getMinContentHeight()
    {
        return 15;
    }

     public final int getPrefContentWidth(int i)
    {
        Gmobi gmobi = Gmobi.getInstance();
        if( gmobi!=null &&
            gmobi.getDisplay().getCurrent() !=null) {
            // take full screen width
            return gmobi.getDisplay().getCurrent().getWidth();
        } else {
            return 174;
        }
    }

    public final int getPrefContentHeight(int i)
    {
        return 15;
    }

    public final void paint(Graphics g, int w, int h)
    {
        // Uses whatever font the graphics context already has.
        Font font = g.getFont();
        int centerY = (h - font.getHeight())/2;
        Display display = Gmobi.getInstance().getDisplay();

        int c = g.getColor();
        g.setColor( 0xeeeeee); // rectangle color
        g.fillRect(0, 0, w, h);
        g.setColor( display.getColor(Display.COLOR_BORDER));  // border color
        g.drawRect(0,0, w-1, h-1);
        g.setColor( c);

        // length of the alert list
        DataStore ds = DataStore.getInstance();
        String alertCount = Integer.toString( ds.getAlertCount());
        // The counter shows a 1-based position against the live alert count: selected 2 with 5
        // alerts gives "3/5".
        String currentMessage = Integer.toString( (selected % ds.getAlertCount()) + 1) ;
        String s = currentMessage + "/" + alertCount;
        g.drawString( s, (w-font.stringWidth(s))/2, centerY+2, Graphics.LEFT | Graphics.TOP);

        // The left arrow is hidden on the first page and the right arrow on the last.
        if( selected!= firstIndex) {
            g.drawImage( this.leftArrow, 5, (15-leftArrow.getHeight())/2, Graphics.LEFT | Graphics.TOP);
        }
        if( selected!= lastIndex) {
            g.drawImage( this.rightArrow,
                        w - 5 - rightArrow.getWidth(),
                         (15-rightArrow.getHeight())/2, Graphics.LEFT | Graphics.TOP);
        }

    }


    public final boolean traverse(int dir,
                                  int viewportWidth,
                                  int viewportHeight,
                                  int visRect_inout[])
    {
        // The first traversal only takes focus and keeps it here by returning true.
        if( !focused) { // the first time - use extra click on it
            focused = true;
            return true;
        }
        switch( dir) {
            case Canvas.UP:
            // Up and down release focus by returning false so the form can move on.
            case Canvas.DOWN:
                focused = false;
                return false;
            case Canvas.LEFT:
                selected --;
                // Past either end the value is clamped with no notify or repaint, so the form sees
                // only real page changes.
                if( selected < firstIndex ) {
                    selected  = firstIndex;
                    break;
                }
                // Tells MailForm, through itemStateChanged, to show the new alert.
                notifyStateChanged();
                repaint();
                break;
            case Canvas.RIGHT:
                selected ++;
                if( selected > lastIndex ) {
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
