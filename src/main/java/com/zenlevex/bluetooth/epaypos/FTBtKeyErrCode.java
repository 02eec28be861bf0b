/*
 * Lists the Bluetooth key layer's result codes with fixed numbers and maps the lower SDK's codes
 * onto them. mapErrorCode first finds the FTBtSdkErrCode constant whose value matches, then
 * translates it through a switch, falling back to FT_BTkey_OTHER_ERROR.
 */
package com.zenlevex.bluetooth.epaypos;

import com.zenlevex.bluetooth.sdk.api.FTBtSdkErrCode;

/**
 * Results of the Bluetooth key layer. getValue is what sendAndRecvData and sendData return to
 * their native caller, 0 being success.
 */
public enum FTBtKeyErrCode {
    /**
     * Each constant carries an explicit number rather than relying on its ordinal, so reordering
     * the list leaves the returned values unchanged; changing a number changes what native callers
     * see.
     */
    FT_BTKey_SUCCESS(0),
    FT_BTkey_PARA_ERR(1),
    FT_BTKey_ALREADY_CONNECTED(2),
    FT_BTkey_CONNECTION_BROKEN(3),
    FT_BTkey_CONNECT_FAILED(4),
    FT_BTkey_FIND_DEVICE_FAILED(5),
    FT_BTkey_NOT_CONNECTED(6),
    FT_BTkey_BLE_NOT_SUPPORT(7),
    FT_BTkey_BT_NOT_SUPPORT(8),
    FT_BTkey_BT_NOT_ENABLED(9),
    FT_BTKey_RECV_BUF_SMALL(10),
    FT_BTkey_RECV_DATA_TIMEOUT(11),
    FT_BTkey_MATCH_UUID_FAIL(12),
    FT_BTkey_CONCURRENT_EXCEPTION(13),
    FT_BTkey_OTHER_ERROR(14);

    private final int value;

    FTBtKeyErrCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Maps an FTBtSdkErrCode value. Failures without a counterpart here, and unknown values,
     * become FT_BTkey_OTHER_ERROR.
     */
    public static FTBtKeyErrCode mapErrorCode(int ftBtSdkErrCodeValue) {
        FTBtSdkErrCode sdkErrCode = null;
        // Linear search over every SDK constant; the first one whose getValue equals the argument
        // is taken.
        for (FTBtSdkErrCode code : FTBtSdkErrCode.values()) {
            if (code.getValue() == ftBtSdkErrCodeValue) {
                sdkErrCode = code;
                break;
            }
        }
        if (sdkErrCode == null) {
            return FT_BTkey_OTHER_ERROR;
        }

        // Example: an SDK value belonging to FT_INVALID_PARAMETER becomes FT_BTkey_PARA_ERR, whose
        // getValue is 1.
        switch (sdkErrCode) {
            case FT_SUCCESS:
                return FT_BTKey_SUCCESS;
            case FT_INVALID_PARAMETER:
                return FT_BTkey_PARA_ERR;
            case FT_BT_NOT_SUPPORT:
                return FT_BTkey_BT_NOT_SUPPORT;
            case FT_BLE_NOT_SUPPORT:
                return FT_BTkey_BLE_NOT_SUPPORT;
            case FT_BT_NOT_ENABLED:
                return FT_BTkey_BT_NOT_ENABLED;
            default:
                return FT_BTkey_OTHER_ERROR;
        }
    }
}
