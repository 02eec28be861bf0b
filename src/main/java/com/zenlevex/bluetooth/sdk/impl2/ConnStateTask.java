/*
 * Reports the connection state and disconnect reason as read when it runs on the handler, with no
 * service list.
 */
package com.zenlevex.bluetooth.sdk.impl2;

class ConnStateTask implements Runnable {
    final BleConnection owner;


    ConnStateTask(BleConnection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.connCallback.onBtConnectionStateChanged(owner.device, owner.state, owner.disconnectReason,null);
    }
}
