/*
 * A task posted to the main thread that passes the manager's current device and state to
 * connCallback, with no disconnect reason.
 */
package com.zenlevex.bluetooth.sdk.impl;

class ConnectedNotifier implements Runnable {
    final BtConnectionManager manager;

    ConnectedNotifier(BtConnectionManager manager) {
        this.manager = manager;
    }

    public void run() {
        this.manager.connCallback.onBtConnectionStateChanged(this.manager.device, this.manager.connState, null, null);
    }
}
