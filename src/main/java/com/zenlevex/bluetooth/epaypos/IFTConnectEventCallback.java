/*
 * Receives connection events: connecting, connected, and disconnected with an error code
 * describing why the link ended.
 */
package com.zenlevex.bluetooth.epaypos;

import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;

public interface IFTConnectEventCallback {

    public void onFTBtConnecting(FTBluetoothDevice device);

    public void onFTBtConnected(FTBluetoothDevice device);

    public void onFTBtDisconnected(FTBluetoothDevice device, FTBtKeyErrCode error);
}
