/*
 * Receives a scan's course: when it starts, each device it finds, and when it ends.
 */
package com.zenlevex.bluetooth.sdk.api;

public interface IFTBtScanCallback {
    void onScanStarted();

    void onScanDevice(FTBluetoothDevice device);

    void onScanStopped();
}
