package unnamed;

/**
 * Descriptive, nestable representation of an exception.
 */

public final class NestedException
        extends Exception {

    public Throwable cause;

    /**
     * Creates an exception whose message includes the parser position and the cause.
     */
    public NestedException(String msg, XmlParser parser, Throwable cause) {
        // Joins the present parts with spaces, e.g. "bad tag (position:12) caused by: X"; null
        // arguments leave their part out.
        super((msg == null ? "" : msg + " ")
                + (parser == null ? "" : "(position:" + parser.getPosition() + ") ")
                + (cause == null ? "" : "caused by: " + cause));

        this.cause = cause;
    }

    /**
     * Prints the stack trace of this exception. Works nested.
     */
    public final void printStackTrace() {
        // With a cause, prints this message and then the cause's trace under the System.err lock,
        // so the two outputs are not split up by other printing to that stream.
        if (cause == null) {
            super.printStackTrace();
        } else {
            synchronized (System.err) {
                System.err.println(super.getMessage() + "; nested exception is:");
                cause.printStackTrace();
            }
        }
    }
}
