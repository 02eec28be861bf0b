/*
 * Delivers one notification's bytes and their full length to the receive callback on the handler
 * thread; dropped if no callback is registered when it runs.
 */
package com.zenlevex.bluetooth.sdk.impl2;

class RecvDataTask implements Runnable {
    final GattCallback owner;
    private final byte[] data;

    RecvDataTask(GattCallback owner, byte[] data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        if (owner.connection.recvCallback != null) {
            owner.connection.recvCallback.onDataAvailable(this.data, this.data.length);
        }
    }
}
