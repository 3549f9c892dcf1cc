/*
 * Exception that packs a message, a wrapped throwable and optional extra info with a creation time
 * and an uptime in minutes. It renders all of these either as readable text (toString) or as a
 * flat XML record (toXml). The two-argument constructor records time as HH:MM:SS. The
 * three-argument constructor adds day and month as DDMON-HH:MM:SS. The no-argument constructor
 * sets neither text, so both stay null.
 */
package unnamed;

import java.util.Calendar;

import net.lorvezo.gmobi.Gmobi;

public final class ErrorReport extends Exception {
    
	/**
	 * Kept in its own field because toString and toXml print it directly.
	 */
	private Throwable cause = null;
	public String info = null;

	
	private long createdAt = 0;
	private String timeText = null;
	private String uptimeText = null;
	
    /**
     * Public so callers can turn off the closing hint line in toString.
     */
    public boolean sendHint = true;
 
    
    /**
     * Indexed by Calendar.MONTH, which counts from 0, so JAN is index 0.
     */
    private String[] months = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

    public ErrorReport() {
        super();
    }

    public ErrorReport( String message, Throwable cause) {
        super(message);
        this.cause = cause;
        // Uptime is measured from this moment.
        this.createdAt = System.currentTimeMillis();
        // set clock time
            StringBuffer sb = new StringBuffer();
            
            String value;
            Calendar cal = Calendar.getInstance();
            // get the hour
            value = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
            // Each clock field is zero-padded to two digits: 5 becomes "05", while 12 stays "12".
            if (value.length() < 2) { 
            	value = "0" + value;
            }
            sb.append(value);        
            sb.append(":");
            // get the minute
            value = Integer.toString( cal.get(Calendar.MINUTE));
            if (value.length() < 2) { 
            	value = "0" + value;
            }
            sb.append(value);
            sb.append(":");
            // get the second
            value = Integer.toString( cal.get(Calendar.SECOND));
            if (value.length() < 2) { 
            	value = "0" + value;
            }
            sb.append(value);

            this.timeText = sb.toString();
        
        // Whole minutes since Gmobi start, e.g. 150000 ms gives "2".
        this.uptimeText = Long.toString( (createdAt-Gmobi.startTime)/1000/60);
    }

    public ErrorReport( String message, String info, Throwable cause) {
        super(message);
        this.info = info;
        this.cause = cause;
        this.createdAt = System.currentTimeMillis();
        // set clock time
            StringBuffer sb = new StringBuffer();
            String value;
            Calendar cal = Calendar.getInstance();
        	// get the day of the month
            value = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
            // The day comes first, padded the same way: day 7 gives "07".
            if (value.length() < 2) { 
            	value = "0" + value;
            }
            sb.append(value);
        	// get abbreviated name of the month
            sb.append( months[cal.get(Calendar.MONTH)]);
            sb.append("-");
            // get the hour
            value = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
            if (value.length() < 2) { 
            	value = "0" + value;
            }
            sb.append(value);        
            sb.append(":");
            // get the minute
            value = Integer.toString( cal.get(Calendar.MINUTE));
            if (value.length() < 2) { 
            	value = "0" + value;
            }
            sb.append(value);
            sb.append(":");
            // get the second
            value = Integer.toString( cal.get(Calendar.SECOND));
            if (value.length() < 2) { 
            	value = "0" + value;
            }
            sb.append(value);

            this.timeText = sb.toString();
        
        // Same whole-minute calculation as the two-argument constructor.
        this.uptimeText = Long.toString( (createdAt-Gmobi.startTime)/1000/60);
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        String message = super.getMessage();
        // Uptime is always the first line; on a report built with no arguments it reads "null".
        sb.append("Uptime = "+  uptimeText+ " min.");
        sb.append("\n");
        if (message != null) {
            sb.append(message).append(": ");
        }
        // Cause and info lines are added only when present.
        if (cause != null) {
            sb.append("\n  -- caused by: ").append(cause);
        }
        if (info != null) {
            sb.append("\n  -- Info: ");
            sb.append( info);
        }
        sb.append("\n");
        sb.append("\n");
        if( sendHint) {
            sb.append("Please send error information to Examplesoft!");
        }
        return sb.toString();
    }

    /**
     * Fields are appended in a fixed order; a null message, cause or info appears as the text
     * "null" inside its element, because StringBuffer.append does that.
     */
    public final String toXml() {
        StringBuffer sb = new StringBuffer();
        sb.append("<errorinfo>");
            sb.append("<application>");
                sb.append( "Gmobi");
            sb.append("</application>");
            sb.append("<version>");
                sb.append( "0.89.14");
            sb.append("</version>");
            sb.append("<timestamp>");
                sb.append( timeText);
            sb.append("</timestamp>");
            sb.append("<uptime>");
                sb.append( uptimeText);
            sb.append("</uptime>");
            sb.append("<platform>");
                // The platform string comes from the standard system property
                // microedition.platform.
                sb.append( System.getProperty("microedition.platform"));
            sb.append("</platform>");
            sb.append("<message>");
                sb.append( super.getMessage());
            sb.append("</message>");
            sb.append("<wrappedThrowable>");
                sb.append( cause);
            sb.append("</wrappedThrowable>");
            sb.append("<info>");
                sb.append( info);
            sb.append("</info>");
        sb.append("</errorinfo>");
        return sb.toString();
    }
}
