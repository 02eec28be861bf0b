/*
 * Turns platform GATT events into BleConnection actions. A successful connect schedules service
 * discovery, and successful discovery sets STATE_CONNECTED; a connect error, a failed discovery or
 * a disconnect ends in destroyConnect(). Write and descriptor-write completions store their result
 * and wake the thread blocked in writeData() or setCharacteristicNotification(), and incoming
 * notifications are posted to the handler as RecvDataTask.
 */
package com.zenlevex.bluetooth.sdk.impl2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.zenlevex.bluetooth.sdk.api.FTBtConnectionState;
import com.zenlevex.bluetooth.sdk.log.HexUtil;

import static com.zenlevex.bluetooth.sdk.log.Logger2.logDebug;

class GattCallback extends BluetoothGattCallback {
    final BleConnection connection;
    GattCallback(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            logDebug(connection.TAG, "STATE_CONNECTED enter");

            if(status == BluetoothGatt.GATT_SUCCESS) {
                // Discovery starts on the handler 600 ms after the link comes up, not directly
                // inside this callback.
                connection.handler.postDelayed(new DiscoverServicesTask(this, gatt), 600);
            }else{
                // A STATE_CONNECTED event with an error status is handled as a failed connect.
                connection.onConnectFail();
            }

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // These two statuses are reported as CONNECT_FAIL; any other disconnect keeps the
            // current reason.
            if(status == 0x85 || status == 0x89){
                logDebug(connection.TAG, "DISCONNECTED: 0x85 || 0x89");
                connection.onConnectFail();
            }else {
                logDebug(connection.TAG, "STATE_DISCONNECTED enter");
                // Must run before destroyConnect(), which closes and nulls the gatt.
                connection.refreshGatt(gatt);
                connection.destroyConnect();
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        logDebug(connection.TAG, "onServicesDiscovered enter");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            connection.setConnectionState(FTBtConnectionState.STATE_CONNECTED);
        }else{
            connection.onConnectFail();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        logDebug(connection.TAG, "onCharacteristicWrite enter");
        // The flag is written before the notify, so the woken writer reads this slice's outcome.
        connection.writeResult = status == BluetoothGatt.GATT_SUCCESS;

        synchronized(connection.writeLock) {
            connection.writeLock.notify();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        logDebug(connection.TAG, "onCharacteristicChanged enter");
        byte[] value = characteristic.getValue();
        logDebug(connection.TAG, "recv len=" + value.length + ",value=" + HexUtil.toHexString(value));

        // Posted so the receive callback runs on the main thread; the array is passed on as
        // getValue() returned it.
        connection.handler.post(new RecvDataTask(this, value));
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        logDebug(connection.TAG, "onDescriptorWrite enter");

        // Same handshake as onCharacteristicWrite, serving setCharacteristicNotification().
        connection.notifyResult = status == BluetoothGatt.GATT_SUCCESS;
        synchronized(connection.notifyLock) {
            connection.notifyLock.notify();
        }
    }
}
