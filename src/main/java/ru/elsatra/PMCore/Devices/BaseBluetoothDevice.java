package ru.elsatra.PMCore.Devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welbera.bluetooth.BluetoothManager;
import com.welbera.listener.MPosListeners;

import java.util.Set;

import ru.elsatra.PMCore.Devices.Readers.Readers;
import ru.elsatra.PMCore.PMEngine;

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

    /**
     * The reader model by the device name; null for a device that is not a known reader.
     */
    public static Readers getDeviceModel(BluetoothDevice device) {
        String name = device.getName();
        if (name == null)
            return null;
        if (name.startsWith("EP_") || name.startsWith("FT_"))
            return Readers.FeitianPos600;
        if (name.contains("Vi218"))
            return Readers.Vi218;
        return null;
    }

    /**
     * The bonded (paired) devices; null without a Bluetooth adapter.
     */
    public static Set<BluetoothDevice> GetAvailableDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return null;
        return adapter.getBondedDevices();
    }

    public static boolean isReader(BluetoothDevice device) {
        return getDeviceModel(device) != null;
    }

    /**
     * Starts the adapter's discovery. Each reader found goes to PMEngine.Events.deviceListUpdated
     * and the end to deviceScanFinished, both on the main thread (the receiver is registered on
     * the application context).
     */
    public static void beginScanDevices(Context context) {
        int result = BluetoothManager.getInstance(context).startSearch(new MPosListeners.StartSearchListener() {
            @Override
            public void onDiscoverOneDevice(String name, String address) {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                if (isReader(device) && PMEngine.Events != null)
                    PMEngine.Events.deviceListUpdated(device);
            }

            @Override
            public void onDiscoverComplete() {
                if (PMEngine.Events != null)
                    PMEngine.Events.deviceScanFinished();
            }
        });
        // No adapter: nothing to scan, so the scan is over.
        if (result != 0 && PMEngine.Events != null)
            PMEngine.Events.deviceScanFinished();
    }

    public static void stopScanDevices(Context context) {
        BluetoothManager.getInstance(context).stopSearch(new MPosListeners.StopSearchListener() {
            @Override
            public void onStopSucc() {
            }
        });
    }
}
