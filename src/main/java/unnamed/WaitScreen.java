package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/*
    This class is shown while the user waits, logging in or sending a report.
 */

public final class WaitScreen extends Form {

    /**
     * True from construction until hide(). It is only a flag: hide() does not take the screen off
     * the display.
     */
    public boolean showing = false;

    public WaitScreen(String title, String text) {
        super(title);
        this.append(new StringItem("", text));
        showing = true;
    }

    public void hide() {
        showing = false;
    }
}
