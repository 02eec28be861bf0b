package ru.elsatra.PMCore.Devices.Readers.Welbera;

/**
 * Two-key triple DES, ECB, no padding, as generic_SDK.util.ThreeDes; null on failure.
 */
public class ThreeDes {

    public static byte[] decryptMode(byte[] keybyte, byte[] src) {
        return ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.ThreeDes.decryptMode(keybyte, src);
    }
}
