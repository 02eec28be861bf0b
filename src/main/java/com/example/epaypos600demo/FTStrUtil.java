package com.example.epaypos600demo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FTStrUtil {

    /**
     * Hex text (either case) to bytes; null for null, odd-length or non-hex text.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.length() % 2 != 0) {
            return null;
        }
        byte[] d = new byte[hexString.length() / 2];
        for (int i = 0; i < d.length; i++) {
            int hi = Character.digit(hexString.charAt(i * 2), 16);
            int lo = Character.digit(hexString.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            d[i] = (byte) ((hi << 4) | lo);
        }
        return d;
    }

    /**
     * Upper-case hex, two digits per byte: {0x06} gives "06".
     */
    public static String toHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            sb.append(String.format("%02X", v & 0xFF));
        }
        return sb.toString();
    }

    /**
     * A money amount in currency units ("1234.560") to 12 digits in minor units
     * ("000000123456"); "" gives "000000000000".
     */
    public static String doubletoStrMoney(String money) {
        long minor = 0;
        if (money != null && !money.trim().isEmpty()) {
            minor = new BigDecimal(money.trim()).movePointRight(2)
                    .setScale(0, RoundingMode.HALF_UP).longValue();
        }
        return String.format("%012d", minor);
    }
}
