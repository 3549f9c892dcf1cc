package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
    This class provides external access to the locally-stored application data.
    It uses a singleton pattern.
 */
public final class DataStore {

    private static DataStore instance = null;

	// Chat history Hashtable (String-to-dialogue History mapping).
	private static Hashtable contacts = null;

	// Key value pair Hashtable for general settings.
	private static Hashtable settings = null;

	/**
	 * Vector for incoming email notifications.
	 */
	private static Vector alerts = null;

	/**
	 * Default constructor.
	 */
	private DataStore() {
		// Prevent instantiation.
	}

	/**
	 * Instances carry no state; all data lives in static tables that are created on first use.
	 */
	public static DataStore getInstance() {
		if ( instance == null ) {
			instance = new DataStore();
		}

		return instance;
	}

	private static Hashtable getContacts() {
		if ( contacts == null ) {
			contacts = new Hashtable();
		}
		return contacts;
	}

	/**
	 * Settings come from the persistent store's chat data on first access, so a later saveSettings
	 * writes them back to the same place.
	 */
	private static Hashtable getSettings() {
		if ( settings == null ) {
			settings = RecordStorage.getInstance().loadChats();
		}
		return settings;
	}

	private static Vector getAlerts() {
		if ( alerts == null ) {
			alerts = new Vector();
		}
		return alerts;
	}

	// Settings handling:

	public static Enumeration getSettingKeys() {
		return getSettings().keys();
	}

	public static void removeSetting( String key ) {
		getSettings().remove( key );
	}

	public static void setSetting( String key, String val ) {
		getSettings().put( key, val );
	}

	public static String getSetting( String key ) {
		return ( String ) getSettings().get( key );
	}

	/**
	 * If settings were never read or changed, nothing is written.
	 */
	public static void saveSettings() {
		// Save the Hashtable to Persistent Store
		if ( settings != null ) {
			RecordStorage.getInstance().saveChats( getSettings() );
		}
	}
	// Contacts history handling:

	public static Enumeration getContactKeys() {
		return getContacts().keys();
	}

	public static void removeContact( String key ) {
		getContacts().remove( key );
	}

	public static void putContact( String key, LineList val ) {
		getContacts().put( key, val );
	}

	public static LineList getContact( String key ) {
		return ( LineList ) getContacts().get( key );
	}

	public static int getContactCount() {
		return getContacts().size();
	}

	// Alerts handling:

	public static void addAlert( EmailMessage emailMessage ) {
		getAlerts().addElement( emailMessage );
	}

	public static int getAlertCount() {
		return getAlerts().size();
	}

	public static EmailMessage getAlert( int index ) {
		return ( EmailMessage ) getAlerts().elementAt( index );
	}

	public static void clearAlerts() {
		getAlerts().removeAllElements();
	}

}
