/*
 * Owns the streams of the manager's connected socket. run reads in a loop and hands each chunk to
 * the manager's receive callback. write sends on the caller's thread. close shuts the streams and
 * socket and has the manager destroy the connection. running is set only inside run, so write
 * rejects data until the thread has started.
 */
package com.zenlevex.bluetooth.sdk.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class BtDataThread extends Thread {
    final BtConnectionManager manager;
    private InputStream input;
    private OutputStream output;
    private volatile boolean running;
    private int bufferSize;

    public BtDataThread(BtConnectionManager manager, int bufferSize) throws IOException {
        this.manager = manager;
        // No socket means connect never ran. This is reported as an IOException, so send returns
        // FT_FAILED.
        if (manager.socket == null) {
            throw new IOException("state is disconnect");
        } else {
            this.input = manager.socket.getInputStream();
            this.output = manager.socket.getOutputStream();
            this.bufferSize = bufferSize;
        }
    }

    public boolean isRunning(){
        return this.running;
    }

    public boolean write(byte[] data, int length) {
        if (!this.running) {
            return this.running;
        } else {
            try {
                this.output.write(data, 0, length);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public void close() {
        this.running = false;

        try {
            this.output.close();
            this.input.close();
            this.manager.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.manager.destroy();
    }

    public void run() {
        // One buffer is reused for every read. The callback gets the same array with a byte count
        // and must copy the data before the next read overwrites it.
        byte[] buffer = new byte[this.bufferSize];
        this.running = true;

        while(this.running) {
            try {
                // Blocks until data arrives. At end of stream it returns -1, and that value is
                // passed on as the count.
                int read = this.input.read(buffer);
                if (this.manager.recvCallback != null) {
                    this.manager.recvCallback.onDataAvailable(buffer, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
