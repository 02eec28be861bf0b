package com.zenlevex.bluetooth.sdk.api.impl;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zenlevex.bluetooth.sdk.api.FTBleCommunicateUuids;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.api.FTBtConnectionState;
import com.zenlevex.bluetooth.sdk.api.FTBtDeviceType;
import com.zenlevex.bluetooth.sdk.api.FTBtSdkErrCode;
import com.zenlevex.bluetooth.sdk.api.IFTBtConnChangedCallback;
import com.zenlevex.bluetooth.sdk.api.IFTBtRecvDataCallback;
import com.zenlevex.bluetooth.sdk.api.IFTBtScanCallback;
import com.zenlevex.bluetooth.sdk.enable.AdapterEnabler;
import com.zenlevex.bluetooth.sdk.impl.BtConnectionManager;
import com.zenlevex.bluetooth.sdk.impl.BtScanManager;
import com.zenlevex.bluetooth.sdk.impl2.BleConnection;
import com.zenlevex.bluetooth.sdk.impl2.BleScanner;
import com.zenlevex.bluetooth.sdk.impl2.BleSupportChecker;
import com.zenlevex.bluetooth.sdk.log.Logger2;
import com.zenlevex.bluetooth.sdk.spi.BtConnection;
import com.zenlevex.bluetooth.sdk.spi.BtScanner;

import java.util.List;

/**
 * Singleton facade of the Bluetooth SDK. It hands each call to the SPI implementation of the
 * device type: BT4 to impl2 (BleConnection, BleScanner), BT3 to impl (BtConnectionManager,
 * BtScanManager). Each connect and each scan gets a new implementation object, so nothing of an
 * earlier link or scan (notification setup, filters, callback) carries over.
 */
public class FTBtSdkInterfaceImpl {
    private static final String TAG = "FTBtSdkInterfaceImpl";
    private static FTBtSdkInterfaceImpl instance;

    private Context context;
    private BtConnection connection;
    private FTBtDeviceType connectedDevType;
    private BtScanner scanner;

    private FTBtSdkInterfaceImpl() {
    }

    /**
     * A non-null context replaces the kept one; its application context is kept.
     */
    public static synchronized FTBtSdkInterfaceImpl getInstance(Context context) {
        if (instance == null) {
            instance = new FTBtSdkInterfaceImpl();
        }
        if (context != null) {
            instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return instance;
    }

    /**
     * Links and scanners are created per connect and per scan, so there is nothing to prepare
     * here, and a live link is left as it is.
     */
    public void btCommInitialize() {
        Logger2.logDebug(TAG, "btCommInitialize enter");
    }

    /**
     * Stops a running scan, closes the link and forgets both.
     */
    public synchronized void btCommFinalize() {
        Logger2.logDebug(TAG, "btCommFinalize enter");
        btCommstopScan();
        btCommDisconnect();
        scanner = null;
        connection = null;
        connectedDevType = null;
    }

    /**
     * Checks in this order: no Bluetooth, no BLE, adapter off.
     */
    public FTBtSdkErrCode ftBtUtil() {
        if (context == null) {
            return FTBtSdkErrCode.FT_INVALID_PARAMETER;
        }
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null || btManager.getAdapter() == null) {
            return FTBtSdkErrCode.FT_BT_NOT_SUPPORT;
        } else if (!BleSupportChecker.isBleSupported(context)) {
            return FTBtSdkErrCode.FT_BLE_NOT_SUPPORT;
        } else if (!btManager.getAdapter().isEnabled()) {
            return FTBtSdkErrCode.FT_BT_NOT_ENABLED;
        }
        return FTBtSdkErrCode.FT_SUCCESS;
    }

    /**
     * Turns the adapter on and blocks until it is on or enabling failed; not for the main thread,
     * which delivers the state broadcast.
     */
    public FTBtSdkErrCode btSwitch() {
        if (context == null) {
            return FTBtSdkErrCode.FT_INVALID_PARAMETER;
        }
        AdapterEnabler enabler = new AdapterEnabler(context);
        enabler.enableBluetooth();
        return enabler.awaitEnabled() ? FTBtSdkErrCode.FT_SUCCESS : FTBtSdkErrCode.FT_BT_NOT_ENABLED;
    }

    /**
     * Stops any scan still running, then scans for timeoutSec seconds with a new scanner of the
     * given type.
     */
    public synchronized FTBtSdkErrCode btCommStartScan(FTBtDeviceType devType, List<FTBluetoothScanFilter> filters,
                                                       int timeoutSec, IFTBtScanCallback callback) {
        Logger2.logDebug(TAG, "btCommStartScan enter");
        if (devType == null || callback == null) {
            return FTBtSdkErrCode.FT_INVALID_PARAMETER;
        }

        btCommstopScan();

        BtScanner newScanner = devType == FTBtDeviceType.FT_COMMTYPE_BT4 ? new BleScanner() : new BtScanManager();
        FTBtSdkErrCode ret = newScanner.init(context, filters, callback);
        if (ret != FTBtSdkErrCode.FT_SUCCESS) {
            return ret;
        }
        scanner = newScanner;
        return scanner.startScan(timeoutSec);
    }

    public synchronized void btCommstopScan() {
        Logger2.logDebug(TAG, "btCommstopScan enter");
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    /**
     * Connects with a new connection of the given type. Its init result is returned when it fails
     * (Bluetooth missing or off), and then the previous connection stays the current one.
     */
    public synchronized FTBtSdkErrCode btCommConnect(FTBtDeviceType devType, FTBluetoothDevice device,
                                                     IFTBtConnChangedCallback callback) {
        Logger2.logDebug(TAG, "btCommConnect enter");
        if (devType == null) {
            return FTBtSdkErrCode.FT_INVALID_PARAMETER;
        }

        BtConnection newConnection = devType == FTBtDeviceType.FT_COMMTYPE_BT4 ? new BleConnection() : new BtConnectionManager();
        FTBtSdkErrCode ret = newConnection.init(context);
        if (ret != FTBtSdkErrCode.FT_SUCCESS) {
            return ret;
        }

        connection = newConnection;
        connectedDevType = devType;
        return connection.connect(device, callback);
    }

    public synchronized void btCommDisconnect() {
        Logger2.logDebug(TAG, "btCommDisconnect enter");
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * STATE_DISCONNECTED while no connection was made yet.
     */
    public synchronized FTBtConnectionState ftBtGetConnectionState() {
        if (connection == null) {
            return FTBtConnectionState.STATE_DISCONNECTED;
        }
        return connection.getConnectionState();
    }

    /**
     * Type of the current connection; null while no connection was made yet.
     */
    public synchronized FTBtDeviceType FTBtGetConnectedDevType() {
        return connectedDevType;
    }

    /**
     * Sends len bytes in pieces of xferLen and sets callback to receive the reply. On BLE this
     * blocks until every piece is acknowledged; uuids name the GATT service and characteristics.
     */
    public FTBtSdkErrCode ftBtSendAndRecvAsync(byte[] data, int len, int xferLen,
                                               IFTBtRecvDataCallback callback, FTBleCommunicateUuids uuids) {
        BtConnection current;
        synchronized (this) {
            current = connection;
        }
        if (current == null) {
            return FTBtSdkErrCode.FT_FAILED;
        }
        return current.send(data, len, xferLen, callback, uuids);
    }

    public synchronized void ftBtStopRecvData() {
        if (connection != null) {
            connection.unregisterRecvCallback();
        }
    }
}
