/*
 * Lazily creates one shared instance that loads six icon images from the application's resources
 * and takes a String-to-String preference table from RecordStorage. Static setters and getters
 * work on that table, and savePrefs hands the whole table back to RecordStorage. The table is
 * assigned only inside getInstance, so getInstance must run before any static getter, setter or
 * savePrefs call, or they dereference a null table.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/*
    This class houses user preferences and icons, and manages saving the preferences to persistent memory.
 */

public final class AppResources {

    /**
     * Stays null until the first getInstance call, which builds the object, its icons and the
     * preference table in one step.
     */
    private static AppResources instance = null;

    // User preference storage Hashtable (String-to-String mapping).
    private static Hashtable prefs = null;

    // Presence icons.
    public Image availableIcon = null;
    public Image busyIcon = null;
    public Image idleIcon = null;
    public Image offlineIcon = null;
    public Image bubbleIcon = null;
    public Image emailIcon = null;

    /**
     * Default constructor.
     */
    private AppResources() {
        // Prevent instantiation.
    }

    public static AppResources getInstance() {
        if (instance == null) {
            instance = new AppResources();
            instance.loadImages();
            // The only place prefs is assigned, and it happens once, together with the first
            // instance.
            prefs = RecordStorage.getInstance().loadSettings();
        }
        return instance;
    }

    public static void savePrefs() {
        // Setters change only the in-memory table; this call passes that whole table to
        // RecordStorage.saveSettings.
        RecordStorage.getInstance().saveSettings(prefs);// Save the Hashtable to Persistent Store
    }

    public static void setUserId(String val) {
        prefs.put("userId", val);
    }

    public static void setPassword(String val) {
        prefs.put("pswd", val);
    }

    public static void setCustomMessage(String val) {
        prefs.put("cmessage", val);
    }

    public static void setSound(String val) {
        prefs.put("sound", val);
    }

    public static String getUserId() {
        // Missing keys read as "" rather than null, so callers such as the login text fields
        // always get a String.
        if (prefs.get("userId") == null) {
            return "";
        }
        return (String) prefs.get("userId");
    }

    public static String getPassword() {
        if (prefs.get("pswd") == null) {
            return "";
        }
        return (String) prefs.get("pswd");
    }

    public static String getCustomMessage() {
        if (prefs.get("cmessage") == null) {
            return "";
        }
        return (String) prefs.get("cmessage");
    }

    public static String getSound() {
        if (prefs.get("sound") == null) {
            return "";
        }
        return (String) prefs.get("sound");
    }

    /**
     * Loads resources.
     */
    private void loadImages() {
        // One IOException ends the whole block: if busy.png fails, availableIcon keeps its image
        // while busyIcon and every later icon stay null.
        try {
            availableIcon = Image.createImage("/available.png");
            busyIcon = Image.createImage("/busy.png");
            idleIcon = Image.createImage("/idle.png");
            offlineIcon = Image.createImage("/offline.png");
            bubbleIcon = Image.createImage("/bubble.png");
            emailIcon = Image.createImage("/email.png");
        } catch (IOException iE) {
        }
    }

    /**
     * Returns appropriate icon from resource DB.
     */
    public final Image getIcon(int presenceCode) {
        // Any code outside 0 to 5, e.g. 7, matches no case and returns null; a listed icon whose
        // load failed is also null.
        Image returnImg = null;
        switch (presenceCode) {
            case 0:
                returnImg = availableIcon;
                break; // available
            case 1:
                returnImg = busyIcon;
                break; // busy
            case 2:
                returnImg = idleIcon;
                break; // away
            case 3:
                returnImg = offlineIcon;
                break; // offline
            case 4:
                returnImg = bubbleIcon;
                break; // bubble
            case 5:
                returnImg = emailIcon;
                break; // email
        }
        return returnImg;
    }

}
