package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
    This static class manages the internal roster data and provides interface methods
    for the roster GUI.
 */

public final class EntryRegistry {

    private static EntryRegistry instance = null;

    // Key value pair Hashtable for online status.
    private static Hashtable entries = null;

    /**
     * Default constructor.
     */
    private EntryRegistry() {
        // Prevent instantiation.
    }

    public static EntryRegistry getInstance() {
        if (instance == null)
            instance = new EntryRegistry();

        return instance;
    }

    private static Hashtable getEntries() {
        if (entries == null)
            entries = new Hashtable();

        return entries;
    }

    private static Enumeration getEntryKeys() {
        return getEntries().keys();
    }

    public static void removeEntry(String key) {
        getEntries().remove(key);
    }

    public static void putEntry(String key, RosterItem val) {
        getEntries().put(key, val);
    }

    public static RosterItem getEntry(String key) {
        return (RosterItem) getEntries().get(key);
    }

    /**
     * Orders entries by presence code ascending, then by jid within equal codes. Both passes run n
     * times over adjacent pairs, so n entries cost about 2·n² comparisons. The second pass swaps
     * only equal-code neighbours, so it keeps the order from the first pass. Empty or single-entry
     * registries come back as they are.
     */
    public final Vector getSortedEntries() {
        // Return a vector of sorted entries.
        Vector alphabetEntries = new Vector();
        // Dump entries to a vector.
        Enumeration contactsEnum = getEntryKeys();
        while (contactsEnum.hasMoreElements()) {
          // Keys are assumed to be Strings that map to RosterItems; any other value fails when the
          // sort casts it.
          alphabetEntries.addElement( getEntry( (String) contactsEnum.nextElement() ) );
        }
        // Sort the vector according to presence status and JID.
        int vectorSize = alphabetEntries.size();
        Object[] objArray = new Object[vectorSize];
        alphabetEntries.copyInto(objArray);
        // First sort by presence status.
        for (int cntrI = 0; cntrI < vectorSize; cntrI++) {
            for (int cntrY = 0; cntrY < vectorSize - 1; cntrY++) {
                // Get rosterItems to compare.
                RosterItem preRosterItem = (RosterItem) objArray[cntrY];
                RosterItem nextRosterItem = (RosterItem) objArray[cntrY + 1];
                if (preRosterItem.presenceCode > nextRosterItem.presenceCode) {
                    objArray[cntrY] = nextRosterItem;
                    objArray[cntrY + 1] = preRosterItem;
                }
            }
        }
        // Then sort by JID (alphabetical order) within the same status:
        for (int cntrI = 0; cntrI < vectorSize; cntrI++) {
            for (int cntrY = 0; cntrY < vectorSize - 1; cntrY++) {
                // Get rosterItems to compare.
                RosterItem preRosterItem = (RosterItem) objArray[cntrY];
                RosterItem nextRosterItem = (RosterItem) objArray[cntrY + 1];
                if (preRosterItem.presenceCode == nextRosterItem.presenceCode) {
                    if (preRosterItem.jid.compareTo(nextRosterItem.jid) > 0) {
                        objArray[cntrY] = nextRosterItem;
                        objArray[cntrY + 1] = preRosterItem;
                    }
                }
            }
        }
        // Push sorted data to a vector.
        alphabetEntries.removeAllElements();
        for (int cntrI = 0; cntrI < vectorSize; cntrI++) {
            alphabetEntries.addElement(objArray[cntrI]);
        }
        // Return the vector.
        return alphabetEntries;
    }

}
