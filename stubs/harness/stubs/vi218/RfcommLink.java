// Stand-in for the RFCOMM link between the phone and a Vi218 reader: two byte queues in place of the radio.
package stubs.vi218;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One connection. The phone's streams (those of its BluetoothSocket) and the reader's side meet in
 * two queues that any thread may use in turn: a write never blocks, a read blocks until there are
 * bytes or the link is closed. Closing either phone stream closes the link.
 */
final class RfcommLink {

    /** A thread-safe blocking byte queue. */
    static final class Queue {
        private byte[] buf = new byte[512];
        private int count;
        private boolean closed;

        synchronized void put(byte[] b, int off, int len) throws IOException {
            if (closed)
                throw new IOException("socket closed");
            if (count + len > buf.length) {
                byte[] bigger = new byte[Math.max(buf.length * 2, count + len)];
                System.arraycopy(buf, 0, bigger, 0, count);
                buf = bigger;
            }
            System.arraycopy(b, off, buf, count, len);
            count += len;
            notifyAll();
        }

        /** Up to len bytes, at least one; -1 once closed and empty. */
        synchronized int take(byte[] b, int off, int len) throws IOException {
            while (count == 0 && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted", e);
                }
            }
            if (count == 0)
                return -1;
            int n = Math.min(len, count);
            System.arraycopy(buf, 0, b, off, n);
            System.arraycopy(buf, n, buf, 0, count - n);
            count -= n;
            return n;
        }

        synchronized int available() {
            return count;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        synchronized boolean isClosed() {
            return closed;
        }
    }

    final Queue toReader = new Queue();
    final Queue toPhone = new Queue();

    void close() {
        toReader.close();
        toPhone.close();
    }

    boolean isClosed() {
        return toReader.isClosed();
    }

    /** What the phone reads: the reader's replies. */
    final InputStream phoneIn = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return len == 0 ? 0 : toPhone.take(b, off, len);
        }

        @Override
        public int available() {
            return toPhone.available();
        }

        @Override
        public void close() {
            RfcommLink.this.close();
        }
    };

    /** What the phone writes: the requests to the reader. */
    final OutputStream phoneOut = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            toReader.put(b, off, len);
        }

        @Override
        public void close() {
            RfcommLink.this.close();
        }
    };

    /** Reads exactly n bytes from the phone; null once the link is closed. */
    byte[] readFromPhone(int n) throws IOException {
        byte[] b = new byte[n];
        for (int got = 0; got < n; ) {
            int r = toReader.take(b, got, n - got);
            if (r < 0)
                return null;
            got += r;
        }
        return b;
    }
}
