package com.zenlevex.bluetooth.sdk.api;

/**
 * BT3 is classic Bluetooth (RFCOMM, sdk.impl), BT4 is Bluetooth Low Energy (GATT, sdk.impl2).
 */
public enum FTBtDeviceType {
    FT_COMMTYPE_BT3,
    FT_COMMTYPE_BT4
}
