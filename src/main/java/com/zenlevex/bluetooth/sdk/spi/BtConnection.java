/*
 * Service interface for a classic Bluetooth connection, implemented by BtConnectionManager. Call
 * init first, then connect with a state callback, then send with a receive callback, and
 * disconnect to end the link. Results come back as FTBtSdkErrCode values.
 */
package com.zenlevex.bluetooth.sdk.spi;

import android.content.Context;

import com.zenlevex.bluetooth.sdk.api.FTBleCommunicateUuids;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.FTBtConnectionState;
import com.zenlevex.bluetooth.sdk.api.FTBtSdkErrCode;
import com.zenlevex.bluetooth.sdk.api.IFTBtConnChangedCallback;
import com.zenlevex.bluetooth.sdk.api.IFTBtRecvDataCallback;

public interface BtConnection {
    FTBtSdkErrCode init(Context context);
    FTBtSdkErrCode connect(FTBluetoothDevice device, IFTBtConnChangedCallback callback);
    FTBtSdkErrCode send(byte[] data, int length, int bufferSize, IFTBtRecvDataCallback callback, FTBleCommunicateUuids uuids);
    void disconnect();
    void unregisterRecvCallback();
    FTBtConnectionState getConnectionState();
}
