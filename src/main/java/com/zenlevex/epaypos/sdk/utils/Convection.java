package com.zenlevex.epaypos.sdk.utils;

import com.zenlevex.bluetooth.sdk.log.HexUtil;

public class Convection {

    /**
     * Two upper-case hex digits per byte, the same text the Bluetooth layer logs.
     */
    public static String Bytes2HexString(byte[] data) {
        return HexUtil.toHexString(data);
    }
}
