package com.zenlevex.bluetooth.epaypos;

import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.FTBtDeviceType;
import com.zenlevex.bluetooth.sdk.api.IFTBtScanCallback;
import com.zenlevex.bluetooth.sdk.api.impl.FTBtSdkInterfaceImpl;

/**
 * Scan callback of btCommLib_ConnectDirectly: the first device the filters let through is
 * connected and the scan stopped. Either that or the scan ending without a device sets
 * owner.lastError and wakes the waiting caller.
 */
final class ConnectOnScanCallback implements IFTBtScanCallback {

    private final FTBluetoothEPayPos owner;
    private final FTBtDeviceType devType;
    private final Object scanLock;
    private boolean deviceFound = false;

    ConnectOnScanCallback(FTBluetoothEPayPos owner, FTBtDeviceType devType, Object scanLock) {
        this.owner = owner;
        this.devType = devType;
        this.scanLock = scanLock;
    }

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onScanDevice(FTBluetoothDevice device) {
        if (deviceFound)
            return;
        // Set before stopping: the stop reports onScanStopped, which must not count as a miss.
        deviceFound = true;

        FTBtSdkInterfaceImpl sdk = FTBtSdkInterfaceImpl.getInstance(FTBluetoothEPayPos.appContext);
        sdk.btCommstopScan();

        owner.device = device;
        owner.lastError = FTBtKeyErrCode.mapErrorCode(
                sdk.btCommConnect(devType, device, owner.connChangedCallback).getValue());

        synchronized (scanLock) {
            scanLock.notify();
        }
    }

    @Override
    public void onScanStopped() {
        if (deviceFound)
            return;

        owner.lastError = FTBtKeyErrCode.FT_BTkey_FIND_DEVICE_FAILED;
        synchronized (scanLock) {
            scanLock.notify();
        }
    }
}
