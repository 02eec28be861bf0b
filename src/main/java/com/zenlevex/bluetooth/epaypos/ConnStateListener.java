/*
 * Turns SDK connection events into calls on the application's connect callback and keeps the
 * shared state of FTBluetoothEPayPos in step. On connect it records the device, selects the GATT
 * characteristics used by later sends and restores the retry budget. After a failed connect it
 * quietly reconnects through the SDK until the owner's retryCount runs out. Events without a
 * device or an underlying Bluetooth device are dropped.
 */
package com.zenlevex.bluetooth.epaypos;

import android.bluetooth.BluetoothGattService;

import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.FTBtConnectionState;
import com.zenlevex.bluetooth.sdk.api.FTBtDisconnectReason;
import com.zenlevex.bluetooth.sdk.api.IFTBtConnChangedCallback;
import com.zenlevex.bluetooth.sdk.api.impl.FTBtSdkInterfaceImpl;
import com.zenlevex.bluetooth.sdk.log.Logger2;

import java.util.List;

class ConnStateListener implements IFTBtConnChangedCallback {

    final FTBluetoothEPayPos owner;

    ConnStateListener(FTBluetoothEPayPos owner) {
        this.owner = owner;
    }

    @Override
    public void onBtConnectionStateChanged(
            FTBluetoothDevice device,
            FTBtConnectionState connState,
            FTBtDisconnectReason reason,
            List<BluetoothGattService> services) {
        if (null == device || null == device.getBluetoothDevice()) {
            return;
        }

        switch (connState) {
            case STATE_CONNECTING:
                if (this.owner.connectCallback != null) {
                    this.owner.connectCallback.onFTBtConnecting(device);
                }
                break;
            case STATE_CONNECTED:
                this.owner.retryCount = 5;
                FTBluetoothEPayPos.connectedDevice = device;
                // Selection happens here, so the BT4 check in sendAsync reflects the services of
                // the latest connection.
                FTBluetoothEPayPos.uuidMatched = BtGattUuids.selectUuids(services);
                if (this.owner.connectCallback != null) {
                    this.owner.connectCallback.onFTBtConnected(device);
                }
                break;
            case STATE_DISCONNECTED:
                // Retries and disconnect notifications happen only when a connect callback is
                // registered.
                if (this.owner.connectCallback != null) {
                    FTBtKeyErrCode errCode = null;
                    if (reason == FTBtDisconnectReason.DISCONNECT) {
                        errCode = FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN;
                    } else if (reason == FTBtDisconnectReason.CONNECT_FAIL) {
                        // Starting from 5, failures drop the count to 4, 3, 2 and 1, and each of
                        // these triggers a reconnect. The fifth failure reaches 0, resets the
                        // count to 5 and reports CONNECT_FAILED, so one attempt plus four retries
                        // run before the app is told.
                        this.owner.retryCount--;
                        if (this.owner.retryCount > 0) {
                            Logger2.logInfo("FTBluetoothKey", "reconnect");
                            FTBtSdkInterfaceImpl.getInstance(FTBluetoothEPayPos.appContext).btCommConnect(this.owner.devType, this.owner.device, this.owner.connChangedCallback);
                            break;
                        }
                        this.owner.retryCount = 5;
                        errCode = FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED;
                    } else {
                        // Disconnect reasons other than DISCONNECT and CONNECT_FAIL end here
                        // without notifying the callback.
                        break;
                    }
                    this.owner.connectCallback.onFTBtDisconnected(device, errCode);
                }
                break;
        }
    }
}
