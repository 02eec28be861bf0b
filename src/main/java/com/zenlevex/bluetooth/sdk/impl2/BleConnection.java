/*
 * Owns one BLE GATT link to a device and turns its asynchronous callbacks into blocking sends and
 * main-thread notifications. init() checks Bluetooth support and creates a Handler on the main
 * looper. connect() opens the link with a single GattCallback, which drives setConnectionState(),
 * and each state change is posted to the handler as a ConnStateTask or ServicesTask for the
 * connection callback. send() first enables notifications on the reply characteristic, then writes
 * the request in slices; both steps block the caller on a lock until GattCallback signals the
 * result or 5 s pass, and replies reach recvCallback through GattCallback and RecvDataTask.
 * destroyConnect() closes the link, wakes any blocked caller and reports the break; send() needs
 * the discovered services, so it belongs after the STATE_CONNECTED callback.
 */
package com.zenlevex.bluetooth.sdk.impl2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.zenlevex.bluetooth.sdk.api.FTBleCommunicateUuids;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.FTBtConnectionState;
import com.zenlevex.bluetooth.sdk.api.FTBtDisconnectReason;
import com.zenlevex.bluetooth.sdk.api.FTBtSdkErrCode;
import com.zenlevex.bluetooth.sdk.api.IFTBtConnChangedCallback;
import com.zenlevex.bluetooth.sdk.api.IFTBtRecvDataCallback;
import com.zenlevex.bluetooth.sdk.log.HexUtil;
import com.zenlevex.bluetooth.sdk.spi.BtConnection;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static com.zenlevex.bluetooth.sdk.log.Logger2.logDebug;
import static com.zenlevex.bluetooth.sdk.log.Logger2.logInfo;

public class BleConnection implements BtConnection {
    final String TAG = getClass().getSimpleName();
    private Context context;
    /**
     * Created on the main looper by init(); every state and data report is posted through it, so
     * init() must succeed before connect().
     */
    Handler handler;
    private BluetoothDevice bluetoothDevice;
    private BluetoothGatt gatt;
    /**
     * Set only after connectGatt returns a link, and passed back in each state report.
     */
    FTBluetoothDevice device;
    private final byte[] header = new byte[] {'P', 0x03};
    IFTBtConnChangedCallback connCallback;
    IFTBtRecvDataCallback recvCallback;
    /**
     * Written by setConnectionState under this object's lock; ConnStateTask and ServicesTask read
     * it when they run on the handler, not when they are posted.
     */
    FTBtConnectionState state = FTBtConnectionState.STATE_DISCONNECTED;
    private FTBleCommunicateUuids uuids;
    /**
     * Sent with each ConnStateTask: onConnectFail() switches it to CONNECT_FAIL and disconnect()
     * back to DISCONNECT, so the connection callback learns why the link ended.
     */
    FTBtDisconnectReason disconnectReason = FTBtDisconnectReason.DISCONNECT;
    /**
     * writeLock/writeResult and notifyLock/notifyResult pair a blocked caller with the
     * GattCallback method that completes its request: the callback sets the flag, then notifies
     * under the lock.
     */
    Object writeLock = new Object();
    Object notifyLock = new Object();
    boolean writeResult = false;
    boolean notifyResult = false;
    /**
     * notifyEnabled and the three UUIDs below remember the last acknowledged notification setup,
     * which lets repeated send() calls skip the descriptor write.
     */
    private boolean notifyEnabled = false;
    private UUID notifyServiceUuid;
    private UUID notifyCharacteristicUuid;
    private UUID notifyDescriptorUuid;

    /**
     * One instance serves every connectGatt call, so all GATT events of this object reach the same
     * handlers.
     */
    private final BluetoothGattCallback gattCallback = new GattCallback(this);

    /**
     * Calls a no-argument method named refresh on the GATT object through reflection and returns
     * its boolean result. Returns false when gatt is null or when the lookup or the invocation
     * throws; the exception is only logged.
     */
    boolean refreshGatt(BluetoothGatt gatt) {
        boolean flag = false;
        try {
            if (gatt != null) {
                Method refresh = gatt.getClass().getMethod("refresh", new Class[0]);
                if (refresh != null) {
                    flag = (Boolean) refresh.invoke(gatt, new Object[0]);
                }
            }
        }catch (Exception e){
            logInfo(TAG, e.toString());
        }

        return flag;
    }

    /**
     * Synchronized so state writes from GATT callback threads and from destroyConnect() don't
     * interleave; every state is reported asynchronously on the handler.
     */
    synchronized void setConnectionState(FTBtConnectionState state) {
        logDebug(TAG, "setConnectionState enter");
        this.state = state;

        switch (state) {
            case STATE_CONNECTED:
                // Needs gatt to be non-null; the services list is taken now and handed to
                // ServicesTask along with the new state.
                final List<BluetoothGattService> services = gatt.getServices();
                handler.post(new ServicesTask(this, services));
                return;
            case STATE_CONNECTING:
            case STATE_DISCONNECTED:
            case STATE_DISCONNECTING:
                handler.post(new ConnStateTask(this));
                return;
            default:
        }
    }

    public BleConnection() {
    }

    /**
     * Sets up notifications on the characteristic named by uuids and waits up to 5 s for the
     * descriptor write. If the same request was already acknowledged on the current link for the
     * same service, characteristic and descriptor UUIDs, this returns true without GATT traffic.
     * The cache is updated only after an acknowledged write.
     */
    private boolean setCharacteristicNotification(boolean enable){
        logDebug(TAG, "setCharacteristicNotification enter");
        if(uuids == null) return false;
        UUID serviceUuid = uuids.getNotifyService();
        UUID charUuid = uuids.getNotifyCharacteristic();
        UUID descUuid = uuids.getNotifyDescriptors();

        if(enable == notifyEnabled){
            if(notifyServiceUuid != null && notifyServiceUuid.equals(serviceUuid)
                    && notifyCharacteristicUuid != null && notifyCharacteristicUuid.equals(charUuid)
                    && notifyDescriptorUuid != null && notifyDescriptorUuid.equals(descUuid)){
                return true;
            }
        }

        if (gatt != null) {
            BluetoothGattService gattService = gatt.getService(serviceUuid);
            if(gattService != null) {
                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(charUuid);
                if(gattCharacteristic != null) {
                    if (gatt.setCharacteristicNotification(gattCharacteristic, enable)) {
                        // The lock is taken before writeDescriptor so the notify in
                        // onDescriptorWrite, which needs the same lock, cannot run before wait()
                        // releases it; clearing notifyResult here keeps an earlier success from
                        // counting.
                        synchronized (notifyLock){
                            this.notifyResult = false;
                            BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(descUuid);
                            if (descriptor != null) {
                                if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                    if (gatt.writeDescriptor(descriptor)) {
                                        try {
                                            // Wakes on onDescriptorWrite, on destroyConnect(), or
                                            // after 5000 ms; a timeout or a teardown leaves
                                            // notifyResult false.
                                            notifyLock.wait(5000);
                                        }catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // The cache is written only on success, so after a failed
                                        // or timed-out write the next call tries again.
                                        if(this.notifyResult) {
                                            notifyEnabled = enable;
                                            notifyServiceUuid = serviceUuid;
                                            notifyCharacteristicUuid = charUuid;
                                            notifyDescriptorUuid = descUuid;
                                        }
                                        return this.notifyResult;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when gatt, the service, the characteristic or the descriptor is missing, or when
        // a platform call returns false.
        return false;
    }

    /**
     * Sets the reason before tearing down, so the DISCONNECTED report posted by destroyConnect()
     * carries CONNECT_FAIL.
     */
    final void onConnectFail(){
        disconnectReason = FTBtDisconnectReason.CONNECT_FAIL;
        destroyConnect();
    }

    @Override
    public FTBtSdkErrCode init(Context ctx) {
        logDebug(TAG, "initBtConnect enter");
        if(ctx == null){
            return FTBtSdkErrCode.FT_INVALID_PARAMETER;
        }

        // Checks run from broadest to narrowest: no Bluetooth service, no LE support, adapter off.
        // Nothing is stored until all pass, so a failed init leaves the object unchanged.
        BluetoothManager btManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if(btManager == null){
            return FTBtSdkErrCode.FT_BT_NOT_SUPPORT;
        }else if(!BleSupportChecker.isBleSupported(ctx)){
            return FTBtSdkErrCode.FT_BLE_NOT_SUPPORT;
        }else if(!btManager.getAdapter().isEnabled()){
            return FTBtSdkErrCode.FT_BT_NOT_ENABLED;
        }

        this.context = ctx;
        // Because every report is posted to this handler, the application's callbacks run on the
        // main thread.
        this.handler = new Handler(ctx.getMainLooper());
        this.state = FTBtConnectionState.STATE_DISCONNECTED;
        return FTBtSdkErrCode.FT_SUCCESS;
    }

    @Override
    public FTBtSdkErrCode connect(FTBluetoothDevice device, IFTBtConnChangedCallback callback) {
        logDebug(TAG, "btConnect enter");
        if(device == null || callback == null) return FTBtSdkErrCode.FT_INVALID_PARAMETER;

        this.bluetoothDevice = device.getBluetoothDevice();
        if(bluetoothDevice == null) return FTBtSdkErrCode.FT_INVALID_PARAMETER;

        // The callback is stored before connectGatt because GATT events may arrive as soon as the
        // link is requested.
        this.connCallback = callback;
        // autoConnect is false, so the platform makes a direct connection attempt instead of
        // waiting for the device in the background.
        this.gatt = bluetoothDevice.connectGatt(context, false, gattCallback);

        if(gatt == null){
            return FTBtSdkErrCode.FT_FAILED;
        }else{
            this.device = device;
            // Posts a STATE_CONNECTING report; the next state comes from GattCallback.
            setConnectionState(FTBtConnectionState.STATE_CONNECTING);
            return FTBtSdkErrCode.FT_SUCCESS;
        }
    }

    @Override
    public FTBtSdkErrCode send(final byte[] reqData, int reqLen, int splitLen, IFTBtRecvDataCallback recvCallback, FTBleCommunicateUuids uuids) {
        logDebug(TAG, "sendDataRecvByCallback enter");
        // Both are kept for later: uuids is read by setCharacteristicNotification() and
        // writeData(), recvCallback by RecvDataTask and destroyConnect().
        this.recvCallback = recvCallback;
        this.uuids = uuids;
        // Notifications are enabled before writing so a reply to the request can be delivered; if
        // that fails, nothing is written.
        if(setCharacteristicNotification(true)){
            if(writeData(reqData, reqLen, splitLen)){
                return FTBtSdkErrCode.FT_SUCCESS;
            }else{
                return FTBtSdkErrCode.FT_SEND_DATA_FAIL;
            }
        }else{
            return FTBtSdkErrCode.FT_OPEN_NOTIFY_FAIL;
        }
    }

    @Override
    public void disconnect() {
        logDebug(TAG, "btDisconnect enter");
        // Only asks the platform to disconnect; the gatt is closed later, when GattCallback sees
        // STATE_DISCONNECTED and the path ends in destroyConnect().
        disconnectReason = FTBtDisconnectReason.DISCONNECT;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Writes data[0..len) to the write characteristic in slices of at most splitLen bytes, one
     * outstanding write at a time. It returns true only if each slice is acknowledged with
     * GATT_SUCCESS within 5 s; len = 45 and splitLen = 20 send bytes 0-19, 20-39 and 40-44.
     * splitLen must be positive for the loop to advance.
     */
    public boolean writeData(byte[] data, int len, int splitLen) {
        logDebug(TAG, "writeData enter");

        // Logs the whole array, which can be longer than the len bytes that are sent.
        logDebug(TAG, "send len=" + data.length + ",value=" + HexUtil.toHexString(data));

        if(uuids != null && gatt != null) {
            UUID serviceUuid = uuids.getWriteService();
            UUID charUuid = uuids.getWriteCharacteristic();
            BluetoothGattService gattService = gatt.getService(serviceUuid);
            if(gattService != null) {
                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(charUuid);
                if(gattCharacteristic != null) {
                    int startSlice = 0;
                    // Write without response, yet each slice still waits for onCharacteristicWrite
                    // before the next one goes out.
                    gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    while (startSlice < len) {
                        int endSlice = startSlice + splitLen;
                        byte[] sliceData = Arrays.copyOfRange(data, startSlice, Math.min(endSlice, len));
                        // Held across writeCharacteristic so the notify in onCharacteristicWrite
                        // cannot come before wait() releases the lock; writeResult is cleared for
                        // each slice.
                        synchronized (writeLock) {
                            this.writeResult = false;
                            // The 10 ms pause comes before every slice, so sending n slices takes
                            // at least n × 10 ms.
                            SystemClock.sleep(10);
                            if(gattCharacteristic.setValue(sliceData)) {
                                // gatt is read once and checked again because destroyConnect() may
                                // clear it between slices or during this check.
                                BluetoothGatt gatt = this.gatt;
                                if (gatt != null && gatt.writeCharacteristic(gattCharacteristic)) {
                                    try {
                                        // Ends on onCharacteristicWrite, on destroyConnect(), or
                                        // after 5000 ms; a teardown or a timeout leaves
                                        // writeResult false.
                                        writeLock.wait(5000);
                                    } catch(InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // The first unacknowledged slice stops the loop, and later
                                    // slices are never sent.
                                    if(!this.writeResult) return false;
                                } else {
                                    // So does a slice the stack refuses, e.g. while it is busy.
                                    return false;
                                }
                            }
                        }
                        startSlice = endSlice;
                    }
                    // After the loop this holds the last slice's outcome.
                    return this.writeResult;
                }
            }
        }

        // Reached when uuids or gatt is null or the write service or characteristic is absent.
        return false;
    }

    @Override
    public void unregisterRecvCallback() {
        // Replies that arrive afterwards are dropped by RecvDataTask, and destroyConnect() no
        // longer reports a break.
        this.recvCallback = null;
    }

    @Override
    public FTBtConnectionState getConnectionState() {
        return this.state;
    }

    /**
     * Closes and forgets the link, then reports DISCONNECTED with the current disconnectReason.
     * GattCallback calls it on disconnect, and onConnectFail() calls it on connect errors.
     */
    public void destroyConnect() {
        logDebug(TAG, "destroyBtConnect enter");

        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        // The next gatt starts with notifications off.
        notifyEnabled = false;

        setConnectionState(FTBtConnectionState.STATE_DISCONNECTED);

        // Wakes a caller blocked in setCharacteristicNotification() or writeData() at once instead
        // of after the 5 s timeout; its result flag is still false, so that call returns failure.
        synchronized (notifyLock){
            notifyLock.notify();
        }

        synchronized (writeLock){
            writeLock.notify();
        }

        // Only the receiver registered by the last send() hears about the break.
        if(recvCallback != null){
            recvCallback.onConnectionBroken();
        }
    }
}
