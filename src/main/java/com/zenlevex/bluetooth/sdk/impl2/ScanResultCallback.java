/*
 * Checks each LE scan result against the scanner's filters and posts matches to the handler as
 * notifier tasks. A result passes a filter when every criterion the filter sets holds, the RSSI
 * bounds included, and the first filter it passes decides. With no filters, every result is posted
 * unfiltered. Results that arrive after the scanner's reset() find no handler and are dropped.
 */
package com.zenlevex.bluetooth.sdk.impl2;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.ParcelUuid;

import com.zenlevex.bluetooth.sdk.api.FTBleParsedScanRecord;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothScanFilter;

import java.util.Arrays;
import java.util.List;

import static com.zenlevex.bluetooth.sdk.log.Logger2.logDebug;
import static com.zenlevex.bluetooth.sdk.log.Logger2.logInfo;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ScanResultCallback extends ScanCallback {
    final BleScanner owner;

    ScanResultCallback(BleScanner owner) {
        this.owner = owner;
    }

    @Override
    public void onScanFailed(int errorCode) {
        // A failure is only logged. The scanner stays marked as scanning until the timeout or
        // stopScan().
        logInfo(owner.TAG, "onScanFailed errorCode = "+errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        logDebug(owner.TAG, "onScanResult enter");
        if (result == null) return;

        BluetoothDevice dev = result.getDevice();
        int rssi = result.getRssi();
        ScanRecord scanRecord = result.getScanRecord();
        List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
        String dev_name = scanRecord.getDeviceName();
        // Filters compare against the trimmed advertised name, while the reported device name
        // comes from dev.getName().
        if(dev_name != null) dev_name = dev_name.trim();
        // Null when the advertisement carries no data for that manufacturer id.
        byte[] manuf_data = scanRecord.getManufacturerSpecificData(owner.manufacturerId);
        // A null or empty filter list takes the unfiltered branch.
        if(owner.filters != null && owner.filters.size() > 0) {
            for (FTBluetoothScanFilter filter : owner.filters) {
                String devName = filter.getDeviceName();
                String devNamePrefix = filter.getDeviceNamePrefix();
                String devAddress = filter.getDeviceAddress();
                byte[] manufacturerData = filter.getManufacturerData();
                List<ParcelUuid> filterUuids = filter.getServiceUuids();
                int maxRssi = filter.getDeviceMaxRssi();
                int minRssi = filter.getDeviceMinRssi();

                // When a prefix is set, a device that advertises no name never matches.
                if (devNamePrefix != null && (dev_name == null || !dev_name.startsWith(devNamePrefix))) {
                    continue;
                }
                if (devName != null && !devName.equals(dev_name)) {
                    continue;
                }

                if (devAddress != null && !devAddress.equals(dev.getAddress())) {
                    continue;
                }

                // The whole payload must match byte for byte, and a filter with data never matches
                // a device that advertises none.
                if (manufacturerData != null && !Arrays.equals(manufacturerData, manuf_data)) {
                    continue;
                }

                // Every service UUID the filter names must be advertised; an empty list matches
                // anything.
                if (filterUuids != null && !filterUuids.isEmpty()
                        && (serviceUuids == null || !serviceUuids.containsAll(filterUuids))) {
                    continue;
                }

                //筛选出的设备的rssi必须在最小值和最大值之间
                if(rssi > maxRssi || rssi < minRssi){
                    continue;
                }

                // The full raw advertisement is parsed into the device that gets reported.
                FTBleParsedScanRecord record = FTBleParsedScanRecord.parseFromBytes(scanRecord.getBytes());
                FTBluetoothDevice btDev = new FTBluetoothDevice.Builder(dev)
                        .setBtDevName(dev.getName())
                        .setBtDevAddress(dev.getAddress())
                        .setBtDevRssi(rssi)
                        .setBleParsedScanRecord(record)
                        .build();
                if (owner.handler == null) return;
                owner.handler.post(new FilteredScanResultNotifier(this, btDev));
                // Returning after the first match reports a result once even when several filters
                // accept it; a result no filter accepts is never reported.
                return;
            }
        }else{
            // Builds the device the same way as the filtered path but posts it through
            // UnfilteredScanResultNotifier.
            FTBleParsedScanRecord record = FTBleParsedScanRecord.parseFromBytes(scanRecord.getBytes());
            FTBluetoothDevice btDev = new FTBluetoothDevice.Builder(dev)
                    .setBtDevName(dev.getName())
                    .setBtDevAddress(dev.getAddress())
                    .setBtDevRssi(rssi)
                    .setBleParsedScanRecord(record)
                    .build();
            if (owner.handler == null) return;
            owner.handler.post(new UnfilteredScanResultNotifier(this, btDev));
            return;
        }
    }
}
