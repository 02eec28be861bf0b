/*
 * Runs a time-limited BLE scan and reports results through IFTBtScanCallback. init() stores the
 * adapter, a main-looper Handler, the filters and the callback, and creates the scan callback that
 * suits the API level. startScan() starts scanning and posts a StopScanTask for the timeout, while
 * stopScan() cancels that task and ends the scan early. Both endings go through
 * stopScanInternal(), so each scan needs its own init().
 */
package com.zenlevex.bluetooth.sdk.impl2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.zenlevex.bluetooth.sdk.api.FTBluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.api.FTBtSdkErrCode;
import com.zenlevex.bluetooth.sdk.api.IFTBtScanCallback;
import com.zenlevex.bluetooth.sdk.spi.BtScanner;

import java.util.List;

import static com.zenlevex.bluetooth.sdk.log.Logger2.logDebug;

public final class BleScanner implements BtScanner {
    final String TAG = getClass().getSimpleName();
    private Context context;
    private BluetoothAdapter adapter;
    Handler handler;
    /**
     * Guards startScan() and stopScan(): a second start while scanning is ignored, and a stop
     * while idle does nothing.
     */
    private boolean scanning;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private Runnable stopScanTask;
    IFTBtScanCallback callback;
    List<FTBluetoothScanFilter> filters;
    /**
     * Read by ScanResultCallback to pick the manufacturer-specific data that filters are compared
     * against.
     */
    final int manufacturerId = 2414;

    /**
     * Runs from the timeout task or from stopScan(). onScanStopped() is called before reset()
     * clears the callback. reset() also drops the adapter and handler, so init() must run again
     * before the next scan.
     */
    synchronized void stopScanInternal(){
        // init() fails below JELLY_BEAN_MR2 through BleSupportChecker, so after a successful init
        // one of these two branches always applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            logDebug(TAG, "stopBtScan enter 11111");
            // The LE scanner is null once Bluetooth is off, and then there is no scan to stop.
            BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
            if (leScanner != null) leScanner.stopScan(scanCallback);
            logDebug(TAG, "stopBtScan enter 22222");
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            adapter.stopLeScan(leScanCallback);
        }

        callback.onScanStopped();
        scanning = false;
        reset();
    }

    private void initCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanResultCallback(this);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            leScanCallback = new LeScanCallbackImpl(this);
        }
    }


    public BleScanner() {
    }

    @Override
    public FTBtSdkErrCode stopScan() {
        logDebug(TAG, "stopBtScan enter");
        // Returns FT_SUCCESS even when nothing was running or the adapter is off; when the adapter
        // is off, the scan state is left as it is.
        if (this.adapter != null && this.adapter.isEnabled()) {
            if(scanning) {
                if (stopScanTask != null) {
                    // Cancels the pending timeout so StopScanTask cannot run stopScanInternal()
                    // after reset() has cleared the adapter and the callback.
                    handler.removeCallbacks(stopScanTask);
                }
                stopScanInternal();
            }
        }

        return FTBtSdkErrCode.FT_SUCCESS;
    }

    @Override
    public FTBtSdkErrCode startScan(int timeoutSeconds) {
        // While a scan is running, a repeat call returns FT_SUCCESS without restarting the scan or
        // extending the timeout.
        if (!scanning) {
            stopScanTask = new StopScanTask(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScanSettings scanSetting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // Null when Bluetooth was turned off after init().
                BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
                // Returns before posting the timeout or setting scanning, so the scanner stays
                // idle.
                if (leScanner == null) return FTBtSdkErrCode.FT_BT_NOT_ENABLED;
                // No platform filters are passed; each result is filtered in ScanResultCallback.
                leScanner.startScan(null, scanSetting, scanCallback);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                adapter.startLeScan(leScanCallback);
            }

            // The timeout is in seconds: timeoutSeconds = 10 posts StopScanTask for 10000 ms
            // later.
            handler.postDelayed(stopScanTask, timeoutSeconds * 1000);

            callback.onScanStarted();
            scanning = true;
        }

        return FTBtSdkErrCode.FT_SUCCESS;
    }

    @Override
    public FTBtSdkErrCode init(Context ctx, List<FTBluetoothScanFilter> filters, IFTBtScanCallback callback) {
        // A second init() while context is still set returns FT_SUCCESS and keeps the earlier
        // filters and callback; only reset() clears context.
        if(ctx == null || callback == null){
            return FTBtSdkErrCode.FT_INVALID_PARAMETER;
        }else if(this.context != null){
            return FTBtSdkErrCode.FT_SUCCESS;
        }else {
            BluetoothManager btManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager != null) {
                adapter = btManager.getAdapter();
                if (adapter != null) {
                    if(!BleSupportChecker.isBleSupported(ctx)){
                        return FTBtSdkErrCode.FT_BLE_NOT_SUPPORT;
                    }else if(!adapter.isEnabled()){
                        return FTBtSdkErrCode.FT_BT_NOT_ENABLED;
                    }
                    // Nothing is stored until every check has passed.
                    scanning = false;
                    this.filters = filters;
                    this.callback = callback;
                    handler = new Handler(ctx.getMainLooper());
                    context = ctx;
                    initCallbacks();
                }else{
                    return FTBtSdkErrCode.FT_BT_NOT_SUPPORT;
                }
            } else {
                return FTBtSdkErrCode.FT_BT_NOT_SUPPORT;
            }
        }


        return FTBtSdkErrCode.FT_SUCCESS;
    }

    /**
     * Clears every field so a later init() starts fresh; with handler null, ScanResultCallback
     * drops results that arrive after the scan has ended.
     */
    public void reset(){
        scanning = false;
        scanCallback = null;
        leScanCallback = null;
        stopScanTask = null;
        handler = null;
        callback = null;
        filters = null;
        adapter = null;
        context = null;
    }
}
