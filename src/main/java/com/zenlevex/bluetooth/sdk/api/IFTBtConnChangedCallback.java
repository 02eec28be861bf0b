package com.zenlevex.bluetooth.sdk.api;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * Connection state reports of a BtConnection, posted to the main thread. services is the GATT
 * service list with BLE's CONNECTED and null otherwise; reason is set with DISCONNECTED.
 */
public interface IFTBtConnChangedCallback {
    void onBtConnectionStateChanged(FTBluetoothDevice device, FTBtConnectionState connState,
                                    FTBtDisconnectReason reason, List<BluetoothGattService> services);
}
