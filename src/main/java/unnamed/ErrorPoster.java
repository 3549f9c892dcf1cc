package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import net.lorvezo.gmobi.Gmobi;

/*
    This class creates an asynchronous worker thread which posts queued error reports
    and shows the server's reply.
 */

public final class ErrorPoster
        extends Thread {
    /**
     * The single worker is created and started on the first getInstance call; later calls return
     * that same running thread.
     */
    private static ErrorPoster instance = null;
    private boolean stopped = false;
    private Vector queue = new Vector();

    private ErrorPoster() {
        start();
    }

    public static ErrorPoster getInstance() {
        if (instance == null) {
            instance = new ErrorPoster();
        }
        return instance;
    }

    /**
     * Takes reports one at a time, oldest first. A wake-up with an empty queue simply loops back,
     * so a shutdown wakes the thread and ends it.
     */
    public final void run() {
        while (!stopped) {
            Object object = null;
            synchronized (queue) {
                if (queue.size() > 0) {
                    object = queue.elementAt(0);
                    queue.removeElementAt(0);
                } else if (!stopped) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
            if (object != null) {
                try {
                    // Generate POST request.
                    sendError((String) object);
                } catch (Exception ex) {
                    System.out.println("HttpPoster.run().Exception22=" + ex);
                }
            }
        }
    }

    /**
     * Returns false once shutdown has run, so nothing is queued that the worker would never send.
     * Items must be Strings, because run casts each one before sending.
     */
    public final boolean post(Object object) {
        synchronized (queue) {
            if (!stopped) {
                queue.addElement(object);
                queue.notify();
                return true;
            }
            return false;
        }
    }

    /**
     * Sets the flag under the queue lock so it cannot interleave with post; items still queued
     * when the worker exits are not sent.
     */
    public final void shutdown() {
        synchronized (queue) {
            stopped = true;
            queue.notify();
        }
    }

    /**
     * Blocks until the whole reply is read, so it only runs on the worker thread. Failures inside
     * the request are swallowed; only close errors escape.
     */
    private static void sendError(String message) throws IOException {
        String data = "syote=" + message;
        byte[] dataBytes = data.getBytes();
        HttpConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            connection = (HttpConnection) Connector.open("http://errorlistener.example/cgi-bin/errorlistener.cgi");
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Length", Integer.toString(dataBytes.length));
            outputStream = connection.openOutputStream();
            outputStream.write(dataBytes);
            inputStream = connection.openInputStream();
            // Read all output from the stream.
            StringBuffer stringBuffer = new StringBuffer();
            int inChar;
            while ((inChar = inputStream.read()) != -1) {
                stringBuffer.append((char) inChar);
            }
            String reply = stringBuffer.toString();
            // Keeps the text between the markers; for "x<start>ok<stop>" this gives "ok". A reply
            // without both markers throws, and no error is shown.
            reply = reply.substring(reply.indexOf("<start>") + "<start>".length(), reply.indexOf("<stop>"));
            Gmobi.getInstance().showError(reply);
        } catch (Exception ex) {
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }
}
