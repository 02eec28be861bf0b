/*
 * Turns discovery broadcasts into scan callbacks for a BtScanManager. A found device that carries
 * both a device object and a name is wrapped in an FTBluetoothDevice. It is reported directly when
 * no filters are set, and otherwise only if it passes at least one filter. Discovery start and
 * finish broadcasts map to onScanStarted and onScanStopped.
 */
package com.zenlevex.bluetooth.sdk.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.log.Logger2;

import java.util.Iterator;

class ScanReceiver extends BroadcastReceiver {
    final BtScanManager scanner;

    ScanReceiver(BtScanManager scanner) {
        this.scanner = scanner;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            Logger2.logDebug(this.scanner.tag, "ACTION_FOUND enter");
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
            // RSSI defaults to 1 when the extra is missing, and that value still goes through the
            // filters' RSSI bounds.
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short)1);
            // Devices broadcast without a name are dropped, even when a filter would match on
            // address alone.
            if (btDevice != null && name != null) {
                FTBluetoothDevice foundDevice;
                if (this.scanner.filters != null && this.scanner.filters.size() > 0) {
                    Iterator<FTBluetoothScanFilter> iterator = this.scanner.filters.iterator();
                    String filterName;
                    String filterAddress;
                    int maxRssi;
                    int minRssi;

                    // report the device once, for the first filter it matches
                    do {
                        // Every filter rejected the device, so nothing is reported.
                        if (!iterator.hasNext()) {
                            return;
                        }

                        FTBluetoothScanFilter filter = iterator.next();
                        // A null name or address in a filter matches any value. The RSSI bounds
                        // always apply and include both ends: bounds of -80 to -40 accept -60 but
                        // reject -85.
                        filterName = filter.getDeviceName();
                        filterAddress = filter.getDeviceAddress();
                        maxRssi = filter.getDeviceMaxRssi();
                        minRssi = filter.getDeviceMinRssi();
                    } while(filterName != null && !filterName.equals(name)
                            || filterAddress != null && !filterAddress.equals(btDevice.getAddress())
                            || rssi > maxRssi || rssi < minRssi);

                    // The reported name comes from the device object, not the broadcast name that
                    // the filter compared.
                    foundDevice = (new FTBluetoothDevice.Builder(btDevice)).setBtDevName(btDevice.getName()).setBtDevAddress(btDevice.getAddress()).setBtDevRssi(rssi).build();
                    if (this.scanner.scanCallback == null) {
                        return;
                    }else{
                        this.scanner.scanCallback.onScanDevice(foundDevice);
                    }
                } else {
                    foundDevice = (new FTBluetoothDevice.Builder(btDevice)).setBtDevName(btDevice.getName()).setBtDevAddress(btDevice.getAddress()).setBtDevRssi(rssi).build();
                    if (this.scanner.scanCallback == null) {
                        return;
                    }else{
                        this.scanner.scanCallback.onScanDevice(foundDevice);
                    }
                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            // Discovery broadcasts can arrive after destroy has cleared the callback, hence the
            // null check.
            if (this.scanner.scanCallback != null) {
                this.scanner.scanCallback.onScanStarted();
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            if (this.scanner.scanCallback != null) {
                this.scanner.scanCallback.onScanStopped();
            }

            // Unregisters this receiver and clears the callback, so startScan needs init again.
            this.scanner.destroy();
        }

    }
}
