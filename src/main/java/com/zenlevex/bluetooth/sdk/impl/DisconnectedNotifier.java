/*
 * A task posted for DISCONNECTED that passes the device, the current state and the stored
 * disconnect reason to connCallback.
 */
package com.zenlevex.bluetooth.sdk.impl;

class DisconnectedNotifier implements Runnable {
    final BtConnectionManager manager;

    DisconnectedNotifier(BtConnectionManager manager) {
        this.manager = manager;
    }

    public void run() {
        this.manager.connCallback.onBtConnectionStateChanged(this.manager.device, this.manager.connState, this.manager.disconnectReason, null);
    }
}
