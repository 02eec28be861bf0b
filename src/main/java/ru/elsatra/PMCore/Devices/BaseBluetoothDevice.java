package ru.elsatra.PMCore.Devices;

import android.bluetooth.BluetoothDevice;

public abstract class BaseBluetoothDevice {
    public interface BaseErrorEvents {
        void ErrorOccured(String Error);
    }
    public BaseErrorEvents BaseEvents;
    protected BluetoothDevice device;

    public BaseBluetoothDevice(BluetoothDevice device) {
        this.device = device;
    }

    protected void onErrorOccured(String error) {
        if (BaseEvents != null)
            BaseEvents.ErrorOccured(error);
    }

    public abstract void Disconnect();

    // STATICS: getDeviceModel, GetAvailableDevices, isReader, beginScanDevices, stopScanDevices (to be written)
}
