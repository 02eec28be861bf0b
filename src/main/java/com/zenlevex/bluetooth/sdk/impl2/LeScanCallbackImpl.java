/*
 * Turns each BLE advertisement into an FTBluetoothDevice and hands it to the scanner's callback
 * through the scanner's handler. The raw record is parsed first. When the scanner holds filters,
 * the advertisement must match at least one of them; with no filters, every parsed advertisement
 * passes. Matching devices are wrapped in FilteredDeviceNotifier or UnfilteredDeviceNotifier and
 * posted, so the callback runs later, when the handler executes the task. The scanner's filters,
 * manufacturerId, handler and callback are read again for every advertisement.
 */
package com.zenlevex.bluetooth.sdk.impl2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.zenlevex.bluetooth.sdk.api.FTBleParsedScanRecord;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.log.Logger2;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 用于处理回调的内部类，不需要关注
 */

class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback {
    final BleScanner scanner;

    LeScanCallbackImpl(BleScanner scanner) {
        this.scanner = scanner;
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Logger2.logDebug(this.scanner.TAG, "onLeScan enter");
        FTBleParsedScanRecord parsedScanRecord = FTBleParsedScanRecord.parseFromBytes(scanRecord);
        // A null parse result drops the advertisement without any callback.
        if (parsedScanRecord != null) {
            FTBluetoothDevice ftDevice;
            String deviceName = parsedScanRecord.getDeviceName();
            // Only the manufacturer data for the scanner's manufacturerId is compared against a
            // filter's manufacturerData.
            byte[] manufacturerBytes = parsedScanRecord.getManufacturerSpecificData(this.scanner.manufacturerId);
            List<ParcelUuid> uuids = parsedScanRecord.getServiceUuids();
            if (this.scanner.filters != null && this.scanner.filters.size() > 0) {
                boolean isFilted = false;

                for (Iterator<FTBluetoothScanFilter> iterator = this.scanner.filters.iterator(); iterator.hasNext(); ) {
                    FTBluetoothScanFilter filter = iterator.next();
                    String bleName = filter.getDeviceName();
                    String bleNamePrefix = filter.getDeviceNamePrefix();
                    String bdAddress = filter.getDeviceAddress();
                    byte[] manufacturerData = filter.getManufacturerData();
                    List<ParcelUuid> bleUuids = filter.getServiceUuids();
                    int maxRssi = filter.getDeviceMaxRssi();
                    int minRssi = filter.getDeviceMinRssi();
                    // Within one filter every set criterion must hold, and the name tested is the
                    // one from the scan record. A null name, address or manufacturer data is
                    // skipped, as is a null or empty UUID list. The RSSI range is always checked
                    // inclusively: rssi -70 passes min -80/max -40, while -85 fails.
                    if ((bleName == null || bleName.equals(deviceName)) && (bdAddress == null || bdAddress.equals(device.getAddress())) && (manufacturerData == null || Arrays.equals(manufacturerData, manufacturerBytes)) && rssi <= maxRssi && rssi >= minRssi && (bleUuids == null || bleUuids.isEmpty() || uuids != null && uuids.containsAll(bleUuids))) {
                        // The prefix is tested last; a filter that matches everything but the
                        // prefix only logs, and the loop tries the next filter.
                        if (bleNamePrefix == null || deviceName != null && deviceName.startsWith(bleNamePrefix)) {
                            isFilted = true;
                            break;
                        }

                        Logger2.logDebug(this.scanner.TAG, "onLeScan enter radioName:" + deviceName);
                    }
                }

                // Filters are combined with OR, so reaching here without any match drops the
                // advertisement.
                if (!isFilted) {
                    return;
                }

                // The reported name comes from device.getName(), not the scan-record name used for
                // filtering.
                ftDevice = (new FTBluetoothDevice.Builder(device)).setBtDevName(device.getName()).setBtDevAddress(device.getAddress()).setBtDevRssi(rssi).setBleParsedScanRecord(parsedScanRecord).build();
                // Without a handler, the device is built but never delivered.
                if (this.scanner.handler == null) {
                    return;
                }

                this.scanner.handler.post(new FilteredDeviceNotifier(this, ftDevice));
            } else {
                ftDevice = (new FTBluetoothDevice.Builder(device)).setBtDevName(device.getName()).setBtDevAddress(device.getAddress()).setBtDevRssi(rssi).setBleParsedScanRecord(parsedScanRecord).build();
                if (this.scanner.handler == null) {
                    return;
                }

                this.scanner.handler.post(new UnfilteredDeviceNotifier(this, ftDevice));
            }

        }
    }
}
