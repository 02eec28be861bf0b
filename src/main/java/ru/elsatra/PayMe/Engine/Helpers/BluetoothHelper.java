/*
 * Resolves the card reader's BluetoothDevice from the "bluetooth" preferences. A saved "Device"
 * JSON with an address takes priority and is turned into a remote device directly. Only when that
 * entry is empty is the saved "DeviceName" matched against bonded devices; the first match is then
 * written back as "Device" JSON so later calls take the direct path. Any exception is logged and
 * leads to null.
 */
package ru.elsatra.PayMe.Engine.Helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import java.util.Set;

import ru.elsatra.PayMe.Engine.Models.BluetoothDeviceData;

public class BluetoothHelper {

    /**
     * A null adapter, meaning the device has no Bluetooth hardware, is reported as disabled.
     */
    public static Boolean getBluetooth(BluetoothAdapter adapter) {
        if(adapter != null){
            return adapter.isEnabled();
        }

        return false;
    }

    public static BluetoothDevice getDevice(Context context) {
        try{
            Gson gson = new Gson();
            String deviceName = context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("DeviceName", "");
            String deviceData = context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("Device", "");

            if(!deviceData.equals("")){
                BluetoothDeviceData deviceSaved = gson.fromJson(deviceData, BluetoothDeviceData.class);

                BluetoothAdapter mBA = BluetoothAdapter.getDefaultAdapter();
                // If "Device" is stored but has no address, null is returned without falling back
                // to the name search.
                if(deviceSaved.address != null){
                    return mBA.getRemoteDevice(deviceSaved.address);
                }
            } else if(!deviceName.equals("")){
                BluetoothAdapter mBA = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> pairedDevices = mBA.getBondedDevices();

                if (!pairedDevices.isEmpty()){
                    for (BluetoothDevice next : pairedDevices) {
                        String OptlineName = next.getName();
                        // The comparison is exact and case-sensitive; a bonded device whose
                        // getName returns null never matches the non-empty saved name.
                        if (deviceName.equals(OptlineName)) {
                            BluetoothDeviceData device = new BluetoothDeviceData(next.getName(), next.getAddress());
                            String payload = gson.toJson(device);
                            Logger.d("Saving BT device:" + payload);
                            context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit().putString("Device", payload).apply();

                            return next;
                        }
                    }
                } else {
                    Logger.w("No devices paired...");
                }
            }
        } catch (Exception e){
            Logger.e("Failed to get device from settings");
            e.printStackTrace();
        }

        return null;
    }
}
