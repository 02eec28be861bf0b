package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two-key triple DES (K1 K2 K1), ECB, no padding: data must be a multiple of 8 bytes. Each call
 * returns null on failure.
 */
public class ThreeDes {

    private static final String Algorithm = "DESede";

    public static byte[] encryptMode(byte[] keybyte, byte[] src) {
        return doFinal(Cipher.ENCRYPT_MODE, keybyte, src);
    }

    public static byte[] decryptMode(byte[] keybyte, byte[] src) {
        return doFinal(Cipher.DECRYPT_MODE, keybyte, src);
    }

    private static byte[] doFinal(int mode, byte[] keybyte, byte[] src) {
        try {
            // 16-byte key K1 K2 -> 24-byte K1 K2 K1
            byte[] key = new byte[24];
            System.arraycopy(keybyte, 0, key, 0, 16);
            System.arraycopy(keybyte, 0, key, 16, 8);
            Cipher c1 = Cipher.getInstance(Algorithm + "/ECB/NoPadding");
            c1.init(mode, new SecretKeySpec(key, Algorithm));
            return c1.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
