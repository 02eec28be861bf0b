/*
 * Reports the connection state together with the discovered services and a null disconnect reason
 * to the connection callback on the handler thread.
 */
package com.zenlevex.bluetooth.sdk.impl2;

import java.util.List;

class ServicesTask implements Runnable {
    final BleConnection owner;
    private final List services;

    ServicesTask(BleConnection owner, List services) {
        this.owner = owner;
        this.services = services;
    }

    @Override
    public void run() {
        owner.connCallback.onBtConnectionStateChanged(owner.device, owner.state, null, services);
    }
}
