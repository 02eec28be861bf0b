/*
 * Runs the blocking RFCOMM connect for a BtConnectionManager off the caller's thread. The
 * constructor creates the socket in the manager and registers the manager's ACL receiver. run sets
 * CONNECTED or calls onConnectFailed. cancel tears the link down through the read thread when one
 * exists, and directly otherwise.
 */
package com.zenlevex.bluetooth.sdk.impl;

import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import com.zenlevex.bluetooth.sdk.api.FTBtConnectionState;

import java.io.IOException;

class BtConnectThread extends Thread {

    final BtConnectionManager manager;

    public BtConnectThread(BtConnectionManager manager, BluetoothDevice device) throws IOException {
        this.manager = manager;
        // Stored in the shared manager field, which BtDataThread and cancel later read.
        manager.socket = device.createRfcommSocketToServiceRecord(manager.sppUuid);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        manager.context.getApplicationContext().registerReceiver(manager.aclReceiver, filter);
    }

    public synchronized void cancel() {
        // Before the first send there is no read thread, so the socket is closed here. Otherwise
        // BtDataThread.close closes the streams and socket and calls destroy itself.
        if (this.manager.readThread == null) {
            try {
                this.manager.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.manager.destroy();
        } else {
            this.manager.readThread.close();
        }

    }

    public void run() {
        try {
            this.manager.socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
            // Sets CONNECT_FAIL, then cancel closes the socket and destroy reports DISCONNECTED
            // with that reason.
            this.manager.onConnectFailed();
            return;
        }

        this.manager.setConnectionState(FTBtConnectionState.STATE_CONNECTED);
    }
}
