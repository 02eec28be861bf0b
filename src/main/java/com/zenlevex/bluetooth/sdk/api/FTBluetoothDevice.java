/*
 * Holds one Bluetooth device as reported by a scan or used for a connection, built through a
 * Builder. The platform device is fixed when the Builder is made; the setters fill the optional
 * name, address, signal strength and parsed advertising record, and build copies them into a new
 * object whose fields cannot change.
 */
package com.zenlevex.bluetooth.sdk.api;

import android.bluetooth.BluetoothDevice;

/**
 * A device as the SDK reports and connects it: the platform device with the name, address and,
 * from a scan, the signal strength and advertising record.
 */
public class FTBluetoothDevice {
    private final BluetoothDevice bluetoothDevice;
    private final String btDevName;
    private final String btDevAddress;
    /**
     * Zero when the Builder's setter was never called.
     */
    private final int btDevRssi;
    /**
     * Null unless the Builder was given a parsed record.
     */
    private final FTBleParsedScanRecord bleParsedScanRecord;

    private FTBluetoothDevice(Builder builder) {
        this.bluetoothDevice = builder.bluetoothDevice;
        this.btDevName = builder.btDevName;
        this.btDevAddress = builder.btDevAddress;
        this.btDevRssi = builder.btDevRssi;
        this.bleParsedScanRecord = builder.bleParsedScanRecord;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getBtDevName() {
        return btDevName;
    }

    public String getBtDevAddress() {
        return btDevAddress;
    }

    public static class Builder {
        private final BluetoothDevice bluetoothDevice;
        private String btDevName;
        private String btDevAddress;
        private int btDevRssi;
        private FTBleParsedScanRecord bleParsedScanRecord;

        /**
         * The platform device is the only value required; every other field may be left unset.
         */
        public Builder(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
        }

        public Builder setBtDevName(String btDevName) {
            this.btDevName = btDevName;
            return this;
        }

        public Builder setBtDevAddress(String btDevAddress) {
            this.btDevAddress = btDevAddress;
            return this;
        }

        public Builder setBtDevRssi(int btDevRssi) {
            this.btDevRssi = btDevRssi;
            return this;
        }

        public Builder setBleParsedScanRecord(FTBleParsedScanRecord bleParsedScanRecord) {
            this.bleParsedScanRecord = bleParsedScanRecord;
            return this;
        }

        /**
         * Each call makes a new device from the current Builder values, so later setter calls do
         * not alter devices already built.
         */
        public FTBluetoothDevice build() {
            return new FTBluetoothDevice(this);
        }
    }
}
