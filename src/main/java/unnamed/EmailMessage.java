/*
 * Holds one email's fields as public strings and renders them either as a pipe-separated line or
 * as a readable summary with a formatted date. toString and getSummary print any null field as the
 * text null. getSummary needs date to hold a decimal millisecond count, since formatDate parses it
 * with Long.parseLong, which throws on null or other text.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class EmailMessage {
	public String date = null;
	public String url = null;
	public String sender = null;
	public String senderName = null;
	public String subject = null;
	public String body = null;

	/**
	 * Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December.
	 */
	private String[] months = new String[] { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };


	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(url);
		result.append("|");
		result.append(sender);
		result.append("|");
		result.append(senderName);
		result.append("|");
		result.append(subject);
		result.append("|");
		result.append(body);

		return result.toString();
	}


	public String getSummary() {
		StringBuffer result = new StringBuffer();

		result.append("From: ");
		result.append(sender);
		result.append("\n");

		result.append("Subject: ");
		result.append(subject);
		result.append("\n");

		result.append("Date: ");
		result.append(formatDate());
		result.append("\n");

		result.append(body);

		return result.toString();
	}

	/**
	 * Calendar.getInstance uses the device's default time zone, so the same timestamp can format
	 * differently on devices set to different zones.
	 */
	private String formatDate() {
		// millisecond timestamp formatted as e.g. 07NOV2008 01:29:24
		long longDate = Long.parseLong(date);
		Date sysDate = new Date(longDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(sysDate);

		StringBuffer result = new StringBuffer();
		String workString;

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		workString = Integer.toString(day);
		// Pads single digits, so day 7 becomes 07; the hour, minute and second fields below are
		// padded the same way.
		if (workString.length() < 2) {
			workString = "0" + workString;
		}
		result.append(workString);

		result.append(months[calendar.get(Calendar.MONTH)]);

		int year = calendar.get(Calendar.YEAR);
		workString = Integer.toString(year);
		// Only years below 10 are changed, so a four-digit year passes through as it is.
		if (workString.length() < 2) {
			workString = "0" + workString;
		}
		result.append(workString);

		result.append(" ");

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		workString = Integer.toString(hour);
		if (workString.length() < 2) {
			workString = "0" + workString;
		}
		result.append(workString);

		result.append(":");

		int minute = calendar.get(Calendar.MINUTE);
		workString = Integer.toString(minute);
		if (workString.length() < 2) {
			workString = "0" + workString;
		}
		result.append(workString);

		result.append(":");

		int second = calendar.get(Calendar.SECOND);
		workString = Integer.toString(second);
		if (workString.length() < 2) {
			workString = "0" + workString;
		}
		result.append(workString);

		return result.toString();
	}

}
