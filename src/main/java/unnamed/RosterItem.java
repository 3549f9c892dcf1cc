/*
 * Holds one contact's roster data and turns XMPP presence values into numeric codes for display.
 * presenceCode tracks the actual presence, while displayCode is the code screens show; markPending
 * sets displayCode to 4 and resetPresence copies presenceCode back. setLastPresence stores a raw
 * show value and reapplies it through setPresence unless it is null.
 */
package unnamed;

public final class RosterItem {
	public String jid = null;
	private String name = null;
	private String subscription = null;
	private String presence = null;
	public int presenceCode = 3;       //0 online,1 occupied,2 away,3 offline
	/**
	 * Same scale as presenceCode plus 4 for pending, which only markPending sets.
	 */
	public int displayCode = 3;
	public String statusMessage = null;
	private String lastPresence = null;

	public RosterItem(String jid, String name, String subscription) {
		this.jid = jid;
		this.name = name;
		this.subscription = subscription;
	}

	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(jid);
		result.append("|");
		result.append(name);
		result.append("|");
		result.append(subscription);
		result.append("|");
		result.append(getPresenceText());
		result.append("|");
		result.append(statusMessage);
		result.append("|");
		result.append(lastPresence);
		return result.toString();
	}

	public String getDisplayLine() {
		StringBuffer result = new StringBuffer();
		result.append(jid);
		result.append(" ");
		result.append(getStatusText());

		return result.toString();
	}

	/**
	 * A status message takes priority; otherwise an offline contact whose subscription is neither
	 * both nor to shows Invited, and subscription must be non-null in that branch.
	 */
	private String getStatusText() {
		String result = "";
		if (statusMessage != null) {
			result = statusMessage;
		} else {
			if (presenceCode == 3) { 
				if (!subscription.equals("both") && !subscription.equals("to")) {
					result = "Invited";
				}
			}
		}
		return result;
	}

	/**
	 * A null value maps to Available (0), unavailable to Offline (3), dnd to 1 and away to 2; any
	 * other value, such as chat, is kept as given with code 0. Both codes are set, so any pending
	 * mark is cleared.
	 */
	public void setPresence(final String presence) {
		if (presence == null) {
			this.presence = "Available";
			this.presenceCode = 0;
			this.displayCode = 0;
		} else 
		if (presence.equals("unavailable")) {
			this.presence = "Offline";
			this.presenceCode = 3;
			this.displayCode = 3;
		}
		else {

			this.presence = presence;
			if (presence.equals("dnd")) {
				this.presenceCode = 1;
				this.displayCode = 1;
			} else 
				if (presence.equals("away")) {
					this.presenceCode = 2;
					this.displayCode = 2;
				}
				else {
					this.presenceCode = 0;
					this.displayCode = 0;
				}
		}
	}

	public void markPending(){
		this.displayCode=4;
	}

	public void resetPresence() {
		displayCode = presenceCode;
	}

	/**
	 * Before any presence is set, a mutual or outgoing subscription reads as Offline and any other
	 * reads as Invited.
	 */
	private String getPresenceText() {
		if (presence == null) {
			if (subscription.equals("both") || subscription.equals("to")) {
				return "Offline";
			} else {
				return "Invited";
			}
		} else {
			return presence;
		}
	}

	/**
	 * A null show only records null here; the previous presence and codes stay as they were.
	 */
	public void setLastPresence(String show) {
		this.lastPresence = show;
		if (lastPresence != null) {
			setPresence(lastPresence);
		}
	}
}
