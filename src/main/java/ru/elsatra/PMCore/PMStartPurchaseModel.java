/*
 * Plain purchase parameters that Gson writes and reads field by field. Only the device field is
 * custom: DeviceAddressAdapter writes it as its Bluetooth address string and on read turns that
 * string back into a BluetoothDevice through the default adapter.
 */
package ru.elsatra.PMCore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * What a purchase needs. The app passes it through Gson, so the device travels as its address.
 */
public class PMStartPurchaseModel {
    @JsonAdapter(DeviceAddressAdapter.class)
    public BluetoothDevice device;
    public double amount;
    public String describe;
    public String email;
    public String phone;
    public String addInfo;
    public String merchantId;
    public String terminalId;

    static class DeviceAddressAdapter extends TypeAdapter<BluetoothDevice> {
        @Override
        public void write(JsonWriter out, BluetoothDevice value) throws IOException {
            out.value(value.getAddress());
        }

        @Override
        public BluetoothDevice read(JsonReader in) throws IOException {
            // Needs the phone's default Bluetooth adapter, and getRemoteDevice rejects a string
            // that is not a well-formed address such as 00:11:22:33:44:55.
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(in.nextString());
        }
    }
}
