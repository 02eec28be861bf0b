/*
 * Checks bytes the SDK builds for the reader, and one card data parse, by comparing hex strings
 * from Util.BytesToString.
 */
package com.welbera.main_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welbera.api.util.Util;
import com.welbera.pojo.AID;

import org.junit.Test;

/** The data the SDK builds for the reader and the card data it parses. */
public class SendDataTest {

    @Test
    public void capkLengthIsBase256() {
        // Bytes 6 and 7 hold a two-byte big-endian length: 0x0116 = 1 × 256 + 22 = 278.
        byte[] data = new CAPK().sendData();
        // 278 bytes after offset 7
        assertEquals("0116", Util.BytesToString(new byte[]{data[6], data[7]}));
    }

    @Test
    public void ifdSerialNumberIsSentWhenSet() {
        EmvTerminalParam param = new EmvTerminalParam();
        param.setIFDSerialNum("12345678".getBytes());
        param.setIsSetIFDSerialNum((byte) 1);
        // Tag 9F1E, length 08, then the ASCII codes of the eight digits, 31 to 38.
        assertEquals("9F1E083132333435363738", Util.BytesToString(param.SetTerminalParam()));
    }

    @Test
    public void addAidDataEndsWithTheTacs() {
        AID aid = new AID();
        aid.setAID("A0000000031010");
        aid.setDefaultDDOL("9F3704");
        aid.setTerminalAIDVersion("0020");
        aid.setThreshold("3030303030303030303530");
        aid.setTargetPer("303230");
        aid.setMaxTargetPer("303830");
        aid.setTACDENIAL("0010000000");
        aid.setTACONLINE("D84004F800");
        aid.setTACDEF("D84000A800");
        // Expected layout: the AID with its length 07, one 00 byte, the DDOL twice with its length
        // 03, the version, the threshold as four bytes, target and maximum percentages as one byte
        // each, then the TACs in denial, online, default order.
        assertEquals("07A0000000031010" + "00" + "039F3704" + "039F3704" + "0020" + "00000032" + "14" + "50"
                + "0010000000" + "D84004F800" + "D84000A800", Util.BytesToString(aid.toAddAnAIDData()));
    }

    @Test
    public void compressedTrack2IsFollowedByTheCardFields() {
        // mode 40: track 2 of 4 digits in 2 bytes; no cardholder; number "1234"; expiry
        byte[] source = Util.StringToBytes("00000000" + "04" + "1234" + "00" + "04" + "31323334" + "25123100");
        String data = DealTrackData.dealData((byte) 0x40, source);
        // The labels must match dealData's output character for character, including the space
        // after each equals sign.
        assertTrue(data, data.startsWith("CardNumber= 1234\nCardHolderNmae= \n"));
        assertTrue(data, data.endsWith("Card Expiry Date: 25123100\n"));
    }
}
