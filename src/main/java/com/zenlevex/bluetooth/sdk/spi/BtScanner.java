/*
 * Service interface for device discovery, implemented by BtScanManager. init must succeed before
 * startScan, whose timeout is given in seconds.
 */
package com.zenlevex.bluetooth.sdk.spi;

import android.content.Context;

import com.zenlevex.bluetooth.sdk.api.FTBluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.api.FTBtSdkErrCode;
import com.zenlevex.bluetooth.sdk.api.IFTBtScanCallback;

import java.util.List;

public interface BtScanner {
    FTBtSdkErrCode stopScan();
    FTBtSdkErrCode startScan(int timeoutSeconds);
    FTBtSdkErrCode init(Context context, List<FTBluetoothScanFilter> filters, IFTBtScanCallback callback);
}
