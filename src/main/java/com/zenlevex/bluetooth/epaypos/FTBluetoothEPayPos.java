/*
 * Exposes a singleton facade over the Bluetooth SDK for a payment terminal: scanning, connecting,
 * checking the link and exchanging byte frames. Connection outcomes flow from the SDK into
 * ConnStateListener, which updates this object's retry counter and the static connectedDevice and
 * uuidMatched fields that the send path reads. sendAndRecvData and sendData are static and fetch
 * the SDK lazily from the Context they are given, while instance methods use appContext, so
 * getInstance must run before any instance call. btCommLib_Finalize clears the static state, and
 * the next getInstance then creates a fresh object.
 */
package com.zenlevex.bluetooth.epaypos;

import android.content.Context;
import android.text.TextUtils;

import com.zenlevex.bluetooth.sdk.api.FTBleCommunicateUuids;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.api.FTBtConnectionState;
import com.zenlevex.bluetooth.sdk.api.FTBtDeviceType;
import com.zenlevex.bluetooth.sdk.api.FTBtSdkErrCode;
import com.zenlevex.bluetooth.sdk.api.IFTBtConnChangedCallback;
import com.zenlevex.bluetooth.sdk.api.IFTBtRecvDataCallback;
import com.zenlevex.bluetooth.sdk.api.IFTBtScanCallback;
import com.zenlevex.bluetooth.sdk.api.impl.FTBtSdkInterfaceImpl;
import com.zenlevex.bluetooth.sdk.log.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FTBluetoothEPayPos implements IFTBluetoothEPayPosInterface {

    /**
     * Set by ConnStateListener when the link reaches STATE_CONNECTED.
     */
    static FTBluetoothDevice connectedDevice;
    /**
     * True only when the last connection offered a supported GATT service; sendAsync refuses BT4
     * sends while it is false.
     */
    static boolean uuidMatched;
    /**
     * Replaced on every getInstance call and set to null by btCommLib_Finalize; instance methods
     * pass it to the SDK.
     */
    static Context appContext;
    private static FTBluetoothEPayPos instance;
    /**
     * Fetched lazily by whichever entry point needs it first and reset to null by
     * btCommLib_Finalize.
     */
    private static FTBtSdkInterfaceImpl sdkInterface;
    /**
     * One receive callback shared by every sendData call, created on first use.
     */
    private static NativeRecvCallback recvCallback;
    /**
     * Connect attempts left before a failure is reported; ConnStateListener decrements it on
     * CONNECT_FAIL and resets it to 5.
     */
    int retryCount = 5;
    /**
     * The same listener is passed to every btCommConnect, including the automatic retries, so all
     * outcomes come back to this object.
     */
    final IFTBtConnChangedCallback connChangedCallback = new ConnStateListener(this);
    IFTConnectEventCallback connectCallback;
    FTBtDeviceType devType = FTBtDeviceType.FT_COMMTYPE_BT4;
    FTBluetoothDevice device = null;
    /**
     * Returned by btCommLib_ConnectDirectly once its wait ends.
     */
    FTBtKeyErrCode lastError = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;

    private FTBluetoothEPayPos(Context context) {
        appContext = context;
    }

    /**
     * Sends len bytes and routes the reply to callback. Returns NOT_CONNECTED without sending when
     * the link is down; otherwise returns the SDK's send result mapped to a key error code.
     */
    private static FTBtKeyErrCode sendAsync(byte[] data, int len, IFTBtRecvDataCallback callback) {
        if (sdkInterface.ftBtGetConnectionState() != FTBtConnectionState.STATE_CONNECTED)
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;

        int xferLen;
        FTBleCommunicateUuids uuids = null;
        // A BLE link needs the characteristics chosen by BtGattUuids.selectUuids, so a BT4 send
        // fails with MATCH_UUID_FAIL when none were found; other device types send with null
        // uuids.
        if (FTBtDeviceType.FT_COMMTYPE_BT4 == sdkInterface.FTBtGetConnectedDevType()) {
            if (!uuidMatched) {
                Logger2.logError("FTBluetoothKey", "sendDataAsync MATCH_UUID_FAI");
                return FTBtKeyErrCode.FT_BTkey_MATCH_UUID_FAIL;
            }

            uuids = new FTBleCommunicateUuids(BtGattUuids.serviceUuid, null,
                    BtGattUuids.serviceUuid, BtGattUuids.readUuid, null,
                    BtGattUuids.writeUuid, BtGattUuids.cccdUuid);
            // BLE sends use 20 as the transfer length, while every other device type uses 1024.
            xferLen = 20;
        } else if (FTBtDeviceType.FT_COMMTYPE_BT3 == sdkInterface.FTBtGetConnectedDevType()) {
            xferLen = 1024;
        } else {
            xferLen = 1024;
        }

        int ret = sdkInterface.ftBtSendAndRecvAsync(data, len, xferLen,
                callback, uuids).getValue();
        return FTBtKeyErrCode.mapErrorCode(ret);
    }

    /**
     * The first call creates the object with this context; later calls keep the same object and
     * only swap in the new context.
     */
    public static FTBluetoothEPayPos getInstance(Context context) {
        if (null == instance) {
            instance = new FTBluetoothEPayPos(context);
        } else {
            //update the new context
            appContext = context;
        }
        return instance;
    }

    /**
     * Sends a frame and blocks until the reply arrives or timeout milliseconds pass. The reply is
     * copied into recv and its length into recvLen[0], and the result is returned as a key error
     * code value.
     */
    public static int sendAndRecvData(Context context, byte[] send,
                                      int sendLen, byte[] recv, int[] recvLen, int timeout) {
        if (sdkInterface == null)
            sdkInterface = FTBtSdkInterfaceImpl.getInstance(context);

        if (sdkInterface.ftBtGetConnectionState() != FTBtConnectionState.STATE_CONNECTED)
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();

        // A zero or negative timeout falls back to 2000 ms.
        if (timeout <= 0) {
            timeout = 2000;
        }

        RecvDataFuture future = new RecvDataFuture();
        // The future is the receive callback for this send, so awaitResult below yields the reply
        // this send produces.
        FTBtKeyErrCode ret = sendAsync(send, sendLen, future);
        if (ret != FTBtKeyErrCode.FT_BTKey_SUCCESS)
            return ret.getValue();

        try {
            RecvBuffer result = future.awaitResult(timeout,
                    TimeUnit.MILLISECONDS);
            ret = result.getStatus();
            if (ret == FTBtKeyErrCode.FT_BTKey_SUCCESS) {
                // A reply longer than recv is not copied and RECV_BUF_SMALL is returned; the
                // finally block still runs.
                if (recv.length < result.getLength())
                    return FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL.getValue();

                // Only the first getLength bytes are copied, because getData returns the whole
                // backing array, which may be larger.
                System.arraycopy(result.getData(), 0, recv, 0, result.getLength());
                recvLen[0] = result.getLength();
            }
        } catch (InterruptedException e) {
            // Interruption and execution failures both become CONCURRENT_EXCEPTION, while an
            // expired wait becomes RECV_DATA_TIMEOUT.
            ret = FTBtKeyErrCode.FT_BTkey_CONCURRENT_EXCEPTION;
            Logger2.logDebug("FTBluetoothKey", e.toString());
        } catch (ExecutionException e) {
            ret = FTBtKeyErrCode.FT_BTkey_CONCURRENT_EXCEPTION;
            Logger2.logDebug("FTBluetoothKey", e.toString());
        } catch (TimeoutException e) {
            ret = FTBtKeyErrCode.FT_BTkey_RECV_DATA_TIMEOUT;
            Logger2.logDebug("FTBluetoothKey", e.toString());
        } finally {
            // Runs on every path after a successful send, including the early buffer-size return
            // and the timeout, so reception is always stopped before this method returns.
            sdkInterface.ftBtStopRecvData();
        }

        return ret.getValue();
    }

    /**
     * Sends without waiting. Any response goes to the shared NativeRecvCallback, and the return
     * value reports only the send.
     */
    public static int sendData(Context context, byte[] send, int sendLen) {

        if (sdkInterface == null)
            sdkInterface = FTBtSdkInterfaceImpl.getInstance(context);

        FTBtKeyErrCode ret;
        if (sdkInterface.ftBtGetConnectionState() != FTBtConnectionState.STATE_CONNECTED) {
            ret = FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }

        else {
            if (recvCallback == null) {
                recvCallback = new NativeRecvCallback();
            }

            ret = sendAsync(send, sendLen, recvCallback);
        }

        return ret.getValue();
    }

    @Override
    public String btKeyGetLibVersion() {
        return "2.0.16.1011";
    }

    @Override
    public void btCommLib_Initialize() {
        FTBtSdkInterfaceImpl.getInstance(appContext).btCommInitialize();
    }

    @Override
    public void btCommLib_Finalize() {
        if (sdkInterface == null) {
            sdkInterface = FTBtSdkInterfaceImpl.getInstance(appContext);
        }
        sdkInterface.btCommFinalize();

        // Clearing these fields makes the next getInstance build a new object and the next static
        // send fetch the SDK again. Instance methods called on an old reference would pass a null
        // context.
        sdkInterface = null;
        recvCallback = null;
        instance = null;
        appContext = null;
    }

    @Override
    public FTBtKeyErrCode btCommLib_CheckBtEnv(boolean bOpen) {
        FTBtSdkErrCode ret = FTBtSdkInterfaceImpl.getInstance(appContext).ftBtUtil();
        // Only a not-enabled result combined with bOpen true triggers btSwitch, whose result then
        // replaces the check's; any other failure is returned unchanged.
        if (ret != FTBtSdkErrCode.FT_SUCCESS && ret == FTBtSdkErrCode.FT_BT_NOT_ENABLED && bOpen) {
            ret = FTBtSdkInterfaceImpl.getInstance(appContext).btSwitch();
        }
        return FTBtKeyErrCode.mapErrorCode(ret.getValue());
    }

    @Override
    public FTBtKeyErrCode btCommLib_StartScan(int devType, int timeout, IFTBtScanCallback callback) {


        FTBtDeviceType btDevType;

        // Maps the public constants FT_COMMTYPE_BT3 and FT_COMMTYPE_BT4 to SDK device types; any
        // other value is a parameter error.
        if (FT_COMMTYPE_BT3 == devType)
            btDevType = FTBtDeviceType.FT_COMMTYPE_BT3;
        else if (FT_COMMTYPE_BT4 == devType)
            btDevType = FTBtDeviceType.FT_COMMTYPE_BT4;
        else
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;

        // A zero or negative timeout becomes 60 before it is handed to the SDK scan.
        if (timeout <= 0) {
            timeout = 60;
        }

        // The scan is filtered to device names that begin with EP_.
        List<FTBluetoothScanFilter> scanFilters = new ArrayList<FTBluetoothScanFilter>();
        scanFilters.add(new FTBluetoothScanFilter.Builder()
                .setDeviceNamePrefix("EP_").build());

        FTBtSdkErrCode ret = FTBtSdkInterfaceImpl.getInstance(appContext).btCommStartScan(btDevType, scanFilters, timeout, callback);

        return FTBtKeyErrCode.mapErrorCode(ret.getValue());
    }

    @Override
    public void btCommLib_StopScan() {
        FTBtSdkInterfaceImpl.getInstance(appContext).btCommstopScan();
    }

    @Override
    public FTBtKeyErrCode btCommLib_Connect(int devType,
                                            FTBluetoothDevice bluetoothDevice,
                                            IFTConnectEventCallback callback) {
        // The connection is checked before the parameters, so ALREADY_CONNECTED is returned even
        // for an invalid devType.
        if (btKeyIsConnected()) {
            return FTBtKeyErrCode.FT_BTKey_ALREADY_CONNECTED;
        }

        if (FT_COMMTYPE_BT3 == devType)
            this.devType = FTBtDeviceType.FT_COMMTYPE_BT3;
        else if (FT_COMMTYPE_BT4 == devType)
            this.devType = FTBtDeviceType.FT_COMMTYPE_BT4;
        else
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;

        if (null == bluetoothDevice || null == callback)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;

        // Stored before connecting because ConnStateListener reads connectCallback, devType and
        // device, and reuses the last two for retries.
        connectCallback = callback;
        device = bluetoothDevice;

        FTBtSdkErrCode ret = FTBtSdkInterfaceImpl.getInstance(appContext).btCommConnect(this.devType, device, connChangedCallback);

        return FTBtKeyErrCode.mapErrorCode(ret.getValue());
    }

    @Override
    public boolean btKeyIsConnected() {
        if (sdkInterface == null) {
            sdkInterface = FTBtSdkInterfaceImpl.getInstance(appContext);
        }

        FTBtConnectionState btState = sdkInterface.ftBtGetConnectionState();

        if (btState == FTBtConnectionState.STATE_CONNECTED) {
            return true;
        }

        return false;
    }

    @Override
    public void btCommLib_Disconnect() {
        if (sdkInterface == null) {
            sdkInterface = FTBtSdkInterfaceImpl.getInstance(appContext);
        }

        sdkInterface.btCommDisconnect();
    }

    @Override
    public FTBtKeyErrCode btCommLib_ConnectDirectly(int devType, String name,
                                                    int timeoutSec, IFTConnectEventCallback callback) {
        if (btKeyIsConnected()) {
            return FTBtKeyErrCode.FT_BTKey_ALREADY_CONNECTED;
        }

        if (FT_COMMTYPE_BT3 == devType)
            this.devType = FTBtDeviceType.FT_COMMTYPE_BT3;
        else if (FT_COMMTYPE_BT4 == devType)
            this.devType = FTBtDeviceType.FT_COMMTYPE_BT4;
        else
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;

        // The name needs at least three characters because usbPrefixedName below drops the first
        // three.
        if (TextUtils.isEmpty(name) || name.length() < 3 || null == callback)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        // Only exactly zero becomes 60; a negative value is passed on unchanged, and the +5 below
        // still applies to it.
        if (timeoutSec == 0)
            timeoutSec = 60;

        connectCallback = callback;
        device = null;

        String prefixedName;
        // Example: the 15-character name ABCDEFGHIJKLMNO keeps its last 13 characters and becomes
        // FT_CDEFGHIJKLMNO; shorter names are used whole.
        if (name.length() < 13) {
            prefixedName = "FT_" + name;
        } else {
            prefixedName = "FT_"
                    + name.substring(name.length() - 13, name.length());
        }
        // The second candidate replaces the first three characters with FT_, so ABC123 becomes
        // FT_123; both names are added as exact-name filters.
        String usbPrefixedName = "FT_" + name.substring(3);

        final Object scanLock = new Object();
        FTBtDeviceType btDevType = this.devType;

        List<FTBluetoothScanFilter> scanFilters = new ArrayList<FTBluetoothScanFilter>();
        FTBluetoothScanFilter scanFilter = new FTBluetoothScanFilter.Builder()
                .setDeviceName(prefixedName).build();
        FTBluetoothScanFilter scanFilterUSB = new FTBluetoothScanFilter.Builder()
                .setDeviceName(usbPrefixedName).build();
        scanFilters.add(scanFilter);
        scanFilters.add(scanFilterUSB);

        // ConnectOnScanCallback is given the lock so it can wake this thread; if the scan fails to
        // start, the method returns at once without waiting.
        FTBtSdkErrCode ret = FTBtSdkInterfaceImpl.getInstance(appContext).btCommStartScan(btDevType, scanFilters, timeoutSec, new ConnectOnScanCallback(this, btDevType, scanLock));
        if (ret != FTBtSdkErrCode.FT_SUCCESS) {
            return FTBtKeyErrCode.mapErrorCode(ret.getValue());
        }

        synchronized (scanLock) {
            // The wait lasts five seconds longer than the scan, so 60 gives a wait of 65000 ms,
            // and the calling thread blocks for up to that long.
            timeoutSec += 5;
            try {
                scanLock.wait(timeoutSec * 1000);
            } catch (InterruptedException e) {
                Logger2.logDebug("FTBluetoothKey", e.toString());
            }
        }

        // lastError starts as OTHER_ERROR; whether the wait is notified, expires or is
        // interrupted, the method returns whatever lastError holds at that moment.
        return lastError;
    }
}
