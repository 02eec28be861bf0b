/*
 * Runs classic Bluetooth device discovery for a limited time and routes its broadcasts to a
 * ScanReceiver. init takes the default adapter, registers the receiver for discovery-started,
 * discovery-finished and device-found broadcasts, and stores the filters and callback. startScan
 * begins discovery and posts a CancelDiscoveryTask on a main-looper Handler after the timeout.
 * stopScan removes that task and cancels discovery early. destroy unregisters the receiver and
 * clears all state. ScanReceiver calls destroy when discovery finishes, so each scan needs a fresh
 * init.
 */
package com.zenlevex.bluetooth.sdk.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.zenlevex.bluetooth.sdk.api.FTBluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.api.FTBtSdkErrCode;
import com.zenlevex.bluetooth.sdk.api.IFTBtScanCallback;
import com.zenlevex.bluetooth.sdk.log.Logger2;
import com.zenlevex.bluetooth.sdk.spi.BtScanner;

import java.util.List;

public final class BtScanManager implements BtScanner {
    /**
     * Holds the pending timeout task so that stopScan and destroy can remove it.
     */
    private Runnable stopTask;
    private Handler handler;
    final String tag = this.getClass().getSimpleName();
    private Context context;
    BluetoothAdapter adapter;
    /**
     * Package-visible so that ScanReceiver reads the filters and callback directly.
     */
    List<FTBluetoothScanFilter> filters;
    IFTBtScanCallback scanCallback;
    private BroadcastReceiver scanReceiver = new ScanReceiver(this);

    public BtScanManager() {
    }

    @Override
    public FTBtSdkErrCode stopScan() {
        Logger2.logDebug(this.tag, "stopBtScan enter");
        // A missing, switched-off or idle adapter leaves nothing to cancel, and that counts as
        // success.
        if (this.adapter != null && this.adapter.isEnabled() && this.adapter.isDiscovering()) {
            if (this.stopTask != null) {
                this.handler.removeCallbacks(this.stopTask);
            }

            return this.adapter.cancelDiscovery() ? FTBtSdkErrCode.FT_SUCCESS : FTBtSdkErrCode.FT_FAILED;
        } else {
            return FTBtSdkErrCode.FT_SUCCESS;
        }
    }

    @Override
    public FTBtSdkErrCode startScan(int timeoutSeconds) {
        Logger2.logDebug(this.tag, "startBtScan enter");
        // A scan that is already running is left alone, and its timeout is not replaced.
        if (this.adapter != null && this.adapter.isDiscovering()) {
            return FTBtSdkErrCode.FT_SUCCESS;
        } else {
            // adapter and handler come from init. A new task is made on each call so stopScan
            // removes the one scheduled here.
            this.stopTask = new CancelDiscoveryTask(this);
            boolean started = this.adapter.startDiscovery();
            // Converts seconds to milliseconds: 12 gives 12000 ms. The task is posted even when
            // startDiscovery returned false. A value above 2147483 overflows the int product.
            this.handler.postDelayed(this.stopTask, timeoutSeconds * 1000);
            return started ? FTBtSdkErrCode.FT_SUCCESS : FTBtSdkErrCode.FT_FAILED;
        }
    }

    @Override
    public FTBtSdkErrCode init(Context context, List<FTBluetoothScanFilter> filters, IFTBtScanCallback callback) {
        Logger2.logDebug(this.tag, "initBtScan enter");
        // A repeat init keeps the first context, filters and callback and returns success.
        if (this.context != null) {
            return FTBtSdkErrCode.FT_SUCCESS;
        } else if (context != null && callback != null) {
            this.adapter = BluetoothAdapter.getDefaultAdapter();
            if (this.adapter == null) {
                return FTBtSdkErrCode.FT_BT_NOT_SUPPORT;
            } else if (!this.adapter.isEnabled()) {
                return FTBtSdkErrCode.FT_BT_NOT_ENABLED;
            } else {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
                // Registered on the application context, which destroy also uses to unregister.
                context.getApplicationContext().registerReceiver(this.scanReceiver, intentFilter);
                this.context = context;
                this.filters = filters;
                this.scanCallback = callback;
                this.handler = new Handler(context.getMainLooper());
                return FTBtSdkErrCode.FT_SUCCESS;
            }
        } else {
            return FTBtSdkErrCode.FT_INVALID_PARAMETER;
        }
    }

    public void destroy() {
        Logger2.logDebug(this.tag, "destroyBtScan enter");
        // Does nothing before init or after an earlier destroy, so a second call never unregisters
        // twice.
        if (this.context == null) {
        } else {
            this.context.getApplicationContext().unregisterReceiver(this.scanReceiver);
            // A timeout still pending would cancel the next scan's discovery.
            if (this.stopTask != null) {
                this.handler.removeCallbacks(this.stopTask);
            }
            this.stopTask = null;
            this.handler = null;
            this.context = null;
            this.filters = null;
            this.scanCallback = null;
            this.adapter = null;
        }
    }
}
