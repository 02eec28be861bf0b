package com.zenlevex.bluetooth.sdk.api;

/**
 * Results of the Bluetooth SDK calls. getValue is what FTBtKeyErrCode.mapErrorCode takes.
 */
public enum FTBtSdkErrCode {
    FT_SUCCESS(0),
    FT_FAILED(1),
    FT_INVALID_PARAMETER(2),
    FT_BT_NOT_SUPPORT(3),
    FT_BLE_NOT_SUPPORT(4),
    FT_BT_NOT_ENABLED(5),
    FT_OPEN_NOTIFY_FAIL(6),
    FT_SEND_DATA_FAIL(7);

    private final int value;

    FTBtSdkErrCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
