/*
 * Starts GATT service discovery on the handler thread; the result comes back through
 * GattCallback.onServicesDiscovered.
 */
package com.zenlevex.bluetooth.sdk.impl2;

import android.bluetooth.BluetoothGatt;

class DiscoverServicesTask implements Runnable {
    final GattCallback owner;
    private final BluetoothGatt gatt;

    DiscoverServicesTask(GattCallback owner, BluetoothGatt gatt) {
        this.owner = owner;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        gatt.discoverServices();
    }
}
