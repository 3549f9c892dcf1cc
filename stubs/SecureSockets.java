/*
 * Stand-in for the phone's secure socket (ssl://), registered in MicroEmulator with
 * "--impl SecureSockets". MicroEmulator's own ssl connection hands out the JDK's TLS stream,
 * whose available() stays 0 until a read; a phone's reports the bytes that have come in, and the
 * client reads only when it does. So a thread here reads the TLS stream into a buffer, and
 * available() reports what that buffer holds.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SecureSockets extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("ssl", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new org.microemu.cldc.ssl.Connection() {
            private InputStream buffered;

            public synchronized InputStream openInputStream() throws IOException {
                if (buffered == null) {
                    buffered = new Buffered(super.openInputStream());
                }
                return buffered;
            }
        }.open(name);
    }

    private static final class Buffered extends InputStream {
        private final byte[] data = new byte[1 << 16];
        private int start = 0;
        private int count = 0;
        private boolean ended = false;

        Buffered(final InputStream in) {
            Thread pump = new Thread(() -> {
                byte[] chunk = new byte[4096];
                int n;
                try {
                    while ((n = in.read(chunk)) > 0) {
                        put(chunk, n);
                    }
                } catch (IOException e) {
                }
                synchronized (this) {
                    ended = true;
                    notifyAll();
                }
            });
            pump.setDaemon(true);
            pump.start();
        }

        private synchronized void put(byte[] chunk, int n) {
            for (int i = 0; i < n; i++) {
                while (count == data.length) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                data[(start + count++) % data.length] = chunk[i];
            }
            notifyAll();
        }

        public synchronized int available() {
            return count;
        }

        public synchronized int read() throws IOException {
            while (count == 0 && !ended) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (count == 0) {
                return -1;
            }
            int b = data[start] & 0xff;
            start = (start + 1) % data.length;
            count--;
            notifyAll();
            return b;
        }
    }
}
