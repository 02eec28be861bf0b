package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

/**
 * Transaction settings shared by ChooseSubcommand, run_command and DataParse.
 */
public class TransData {
    /**
     * P1 of the transaction command: 0x01 and 0x02 card kinds, 0x04 online PIN, 0x40 IC data as
     * hex string, 0x80 track and PIN encrypted.
     */
    public static byte encryptedMode;
}
