/*
 * Renders bytes as hex text, the form both the Bluetooth log output and Convection.Bytes2HexString
 * use.
 */
package com.zenlevex.bluetooth.sdk.log;

public class HexUtil {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, no separators; null gives "".
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask after the shift drops a negative byte's sign bits: (byte) 0xAB >> 4 is -6,
            // and -6 & 0x0F is 10, so the digit is A.
            out[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }
}
