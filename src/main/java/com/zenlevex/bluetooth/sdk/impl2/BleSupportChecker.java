/*
 * Reports whether BLE can be used: the device must declare the LE feature and run API level 18
 * (JELLY_BEAN_MR2) or later.
 */
package com.zenlevex.bluetooth.sdk.impl2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BleSupportChecker {
    public static boolean isBleSupported(Context ctx){
        boolean hasBle = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        return hasBle && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    }
}
