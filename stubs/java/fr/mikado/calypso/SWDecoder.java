// Stand-in for SWDecoder of the Calypso inspector library (fr.mikado.calypso), which no registry serves.
package fr.mikado.calypso;

import java.util.Locale;

/**
 * Turns an ISO 7816-4 status word (SW1 SW2) into its standard meaning.
 */
public class SWDecoder {

    public static String decode(int sw) {
        int sw1 = (sw >> 8) & 0xFF;
        int sw2 = sw & 0xFF;

        // Values beyond two bytes are no status word.
        if ((sw & 0xFFFF0000) != 0) {
            return unknown(sw);
        }

        switch (sw) {
            case 0x9000: return "Normal processing";
            case 0x6200: return "Warning: state of non-volatile memory unchanged";
            case 0x6281: return "Warning: part of returned data may be corrupted";
            case 0x6282: return "Warning: end of file or record reached before reading Le bytes";
            case 0x6283: return "Warning: selected file deactivated";
            case 0x6284: return "Warning: file control information not formatted according to ISO 7816-4";
            case 0x6285: return "Warning: selected file in termination state";
            case 0x6286: return "Warning: no input data available from a sensor on the card";
            case 0x6300: return "Warning: state of non-volatile memory changed, no information given";
            case 0x6381: return "Warning: file filled up by the last write";
            case 0x6400: return "Execution error: state of non-volatile memory unchanged";
            case 0x6401: return "Execution error: immediate response required by the card";
            case 0x6500: return "Execution error: state of non-volatile memory changed";
            case 0x6581: return "Execution error: memory failure";
            case 0x6700: return "Wrong length";
            case 0x6800: return "Functions in CLA not supported";
            case 0x6881: return "Logical channel not supported";
            case 0x6882: return "Secure messaging not supported";
            case 0x6883: return "Last command of the chain expected";
            case 0x6884: return "Command chaining not supported";
            case 0x6900: return "Command not allowed";
            case 0x6981: return "Command incompatible with file structure";
            case 0x6982: return "Security status not satisfied";
            case 0x6983: return "Authentication method blocked";
            case 0x6984: return "Reference data not usable";
            case 0x6985: return "Conditions of use not satisfied";
            case 0x6986: return "Command not allowed (no current EF)";
            case 0x6987: return "Expected secure messaging data objects missing";
            case 0x6988: return "Incorrect secure messaging data objects";
            case 0x6A00: return "Wrong parameters P1-P2";
            case 0x6A80: return "Incorrect parameters in the command data field";
            case 0x6A81: return "Function not supported";
            case 0x6A82: return "File or application not found";
            case 0x6A83: return "Record not found";
            case 0x6A84: return "Not enough memory space in the file";
            case 0x6A85: return "Nc inconsistent with TLV structure";
            case 0x6A86: return "Incorrect parameters P1-P2";
            case 0x6A87: return "Nc inconsistent with parameters P1-P2";
            case 0x6A88: return "Referenced data or reference data not found";
            case 0x6A89: return "File already exists";
            case 0x6A8A: return "DF name already exists";
            case 0x6B00: return "Wrong parameters P1-P2";
            case 0x6D00: return "Instruction code not supported or invalid";
            case 0x6E00: return "Class not supported";
            case 0x6F00: return "No precise diagnosis";
            default:
                break;
        }

        switch (sw1) {
            case 0x61: return "Normal processing: " + sw2 + " response bytes still available";
            case 0x62: return "Warning: state of non-volatile memory unchanged (" + hex2(sw2) + ")";
            case 0x63:
                if ((sw2 & 0xF0) == 0xC0) {
                    return "Verification failed: " + (sw2 & 0x0F) + " tries left";
                }
                return "Warning: state of non-volatile memory changed (" + hex2(sw2) + ")";
            case 0x64: return "Execution error: state of non-volatile memory unchanged (" + hex2(sw2) + ")";
            case 0x65: return "Execution error: state of non-volatile memory changed (" + hex2(sw2) + ")";
            case 0x66: return "Security-related issue (" + hex2(sw2) + ")";
            case 0x68: return "Functions in CLA not supported (" + hex2(sw2) + ")";
            case 0x69: return "Command not allowed (" + hex2(sw2) + ")";
            case 0x6A: return "Wrong parameters P1-P2 (" + hex2(sw2) + ")";
            case 0x6C: return "Wrong Le field: " + sw2 + " data bytes available";
            case 0x91: return "Normal processing: proprietary status " + hex2(sw2);
            case 0x92:
                if ((sw2 & 0xF0) == 0x00) {
                    return "Writing to EEPROM successful after " + sw2 + " attempts";
                }
                break;
            default:
                break;
        }

        return unknown(sw);
    }

    private static String hex2(int value) {
        return String.format(Locale.US, "%02X", value);
    }

    private static String unknown(int sw) {
        return "Unknown status word " + String.format(Locale.US, "0x%04X", sw);
    }
}
