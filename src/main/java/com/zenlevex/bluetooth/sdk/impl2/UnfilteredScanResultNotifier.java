/*
 * Delivers one unfiltered device to owner.owner.callback when run; a null callback at that moment
 * means the device is silently dropped.
 */
package com.zenlevex.bluetooth.sdk.impl2;

import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;

/**
 * 用于处理回调的内部类，不需要关注
 */

class UnfilteredScanResultNotifier implements Runnable {
    private final FTBluetoothDevice device;
    final ScanResultCallback owner;

    UnfilteredScanResultNotifier(ScanResultCallback owner, FTBluetoothDevice device) {
        this.owner = owner;
        this.device = device;
    }

    public void run() {
        if (this.owner.owner.callback != null) {
            this.owner.owner.callback.onScanDevice(this.device);
        }

    }
}
