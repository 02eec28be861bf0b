/*
 * Describes which scanned devices a scan should report, made through a Builder. Only the exact
 * name and the name prefix come from the Builder; the address, manufacturer data and service UUIDs
 * start as null and the RSSI bounds start at the int extremes, and getters expose all seven values
 * to the scanners.
 */
package com.zenlevex.bluetooth.sdk.api;

import android.os.ParcelUuid;

import java.util.List;

/**
 * Scan filter. The scanners test every field that is set and skip null ones; the RSSI range is
 * always tested, so by default it admits every value.
 */
public class FTBluetoothScanFilter {
    private final String deviceName;
    private final String deviceNamePrefix;
    private String deviceAddress = null;
    private byte[] manufacturerData = null;
    private List<ParcelUuid> serviceUuids = null;
    /**
     * With the bounds at Integer.MAX_VALUE and Integer.MIN_VALUE, any reported RSSI falls inside
     * the range.
     */
    private int deviceMaxRssi = Integer.MAX_VALUE;
    private int deviceMinRssi = Integer.MIN_VALUE;

    /**
     * Copies the two Builder values; a null leaves that test unset.
     */
    private FTBluetoothScanFilter(Builder builder) {
        this.deviceName = builder.deviceName;
        this.deviceNamePrefix = builder.deviceNamePrefix;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceNamePrefix() {
        return deviceNamePrefix;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public int getDeviceMaxRssi() {
        return deviceMaxRssi;
    }

    public int getDeviceMinRssi() {
        return deviceMinRssi;
    }

    public static class Builder {
        private String deviceName;
        private String deviceNamePrefix;

        public Builder() {
        }

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setDeviceNamePrefix(String deviceNamePrefix) {
            this.deviceNamePrefix = deviceNamePrefix;
            return this;
        }

        /**
         * Each call makes a new filter from the current Builder values; later setter calls leave
         * built filters unchanged.
         */
        public FTBluetoothScanFilter build() {
            return new FTBluetoothScanFilter(this);
        }
    }
}
