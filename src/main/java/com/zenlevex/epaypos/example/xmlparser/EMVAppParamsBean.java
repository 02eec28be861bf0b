/*
 * Collects EMV application parameters from XML nodes and writes them out as one TLV byte block. A
 * parser calls setTagValue once per node, and each recognised node name fills one byte-array
 * field. Most values are hex-decoded, while the merchant ID and merchant name are stored as UTF-8
 * bytes and the terminal ID is padded with spaces to 8 bytes. getBytes then builds one getTLVData
 * string per tag in a fixed order, ending with the 0000 entry, and hex-decodes the joined string.
 * Fields keep their values between calls, so every setTagValue call for a record should come
 * before getBytes.
 */
package com.zenlevex.epaypos.example.xmlparser;

import android.text.TextUtils;

import com.example.epaypos600demo.FTStrUtil;
import com.example.epaypos600demo.TLVUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class EMVAppParamsBean extends XmlDataBean {

    /**
     * setTagValue matches these element names exactly with String.equals, so matching is
     * case-sensitive; a node whose name matches none of them is ignored.
     */
    private static final String NODE_AID="AID";
    private static final String NODE_ASI="ASI";
    private static final String NODE_AcqID="AcquirerID";
    private static final String NODE_DefDDOL="DefaultDDOL";
    private static final String NODE_DefTDOL="DefaultTDOL";
    private static final String NODE_EndingMark="EndingMark";
    private static final String NODE_MaxTarPerBiaRanSel="MaxTargetPercentBiasedRandSel";
    private static final String NODE_MerCatCode="MerchantCategoryCode";
    private static final String NODE_MerID="MerchantID";
    private static final String NODE_MerNameLoc="MerchantNameLocation";
    private static final String NODE_Parameters="Parameters";
    private static final String NODE_TAC_Default="TAC_Default";
    private static final String NODE_TAC_Denial="TAC_Denial";
    private static final String NODE_TAC_Online="TAC_Online";
    private static final String NODE_TarPerRanSel="TargetPercentRandSel";
    private static final String NODE_TerFloLim="TermFloorLimit";
    private static final String NODE_TerID="TerminalID";
    private static final String NODE_TerRisManDat="TermRiskManageData";
    private static final String NODE_TermAppVer="TermAppVersion";
    private static final String NODE_ThrValBiaRadSel="ThresholdValueBiasedRandSel";
    private static final String NODE_TraCurCode="TransCurrencyCode";
    private static final String NODE_TraCurExp="TransCurrencyExponent";
    private static final String NODE_TraRefCurCode="TransRefCurrencyCode";
    private static final String NODE_TraRefCurExp="TransRefCurrencyExponent";

    /**
     * The two-byte tags are written before each value in getBytes; the output order is set there,
     * not by the order of these declarations.
     */
    private static final byte[] TAG_9F06 = new byte[]{(byte)0x9F, 0x06};
    private static final byte[] TAG_DF01 = new byte[]{(byte)0xDF, 0x01};
    private static final byte[] TAG_DF14 = new byte[]{(byte)0xDF, 0x14};
    private static final byte[] TAG_9F09 = new byte[]{(byte)0x9F, 0x09};
    private static final byte[] TAG_9F1B = new byte[]{(byte)0x9F, 0x1B};
    private static final byte[] TAG_DF15 = new byte[]{(byte)0xDF, 0x15};
    private static final byte[] TAG_DF16 = new byte[]{(byte)0xDF, 0x16};
    private static final byte[] TAG_DF17 = new byte[]{(byte)0xDF, 0x17};
    private static final byte[] TAG_DF13 = new byte[]{(byte)0xDF, 0x13};
    private static final byte[] TAG_DF12 = new byte[]{(byte)0xDF, 0x12};
    private static final byte[] TAG_DF11 = new byte[]{(byte)0xDF, 0x11};
    private static final byte[] TAG_9F01 = new byte[]{(byte)0x9F, 0x01};
    private static final byte[] TAG_9F15 = new byte[]{(byte)0x9F, 0x15};
    private static final byte[] TAG_9F16 = new byte[]{(byte)0x9F, 0x16};
    private static final byte[] TAG_9F4E = new byte[]{(byte)0x9F, 0x4E};
    private static final byte[] TAG_9F1C = new byte[]{(byte)0x9F, 0x1C};
    private static final byte[] TAG_5F2A = new byte[]{(byte)0x5F, 0x2A};
    private static final byte[] TAG_5F36 = new byte[]{(byte)0x5F, 0x36};
    private static final byte[] TAG_9F3C = new byte[]{(byte)0x9F, 0x3C};
    private static final byte[] TAG_9F3D = new byte[]{(byte)0x9F, 0x3D};
    private static final byte[] TAG_9F1D = new byte[]{(byte)0x9F, 0x1D};
    /**
     * This tag is filled from the DefaultTDOL node, not from a node that carries the tag's own
     * name.
     */
    private static final byte[] TAG_1F1D = new byte[]{(byte)0x1F, 0x1D};

    /**
     * getBytes writes this entry after every other tag, so it closes the block.
     */
    private static final byte[] TAG_0000 = new byte[]{0x00, 0x00};

    /**
     * Each field holds the bytes of the last non-empty node mapped to it, and stays null until
     * such a node arrives.
     */
    private byte[] TAG_9F06_value;
    private byte[] TAG_DF01_value;
    private byte[] TAG_DF14_value;
    private byte[] TAG_9F09_value;
    private byte[] TAG_5F2A_value;
    private byte[] TAG_5F36_value;
    private byte[] TAG_9F3C_value;
    private byte[] TAG_9F3D_value;
    private byte[] TAG_9F01_value;
    private byte[] TAG_9F1C_value;
    private byte[] TAG_9F15_value;
    private byte[] TAG_9F16_value;
    private byte[] TAG_9F4E_value;
    private byte[] TAG_9F1B_value;
    private byte[] TAG_DF15_value;
    private byte[] TAG_DF16_value;
    private byte[] TAG_DF17_value;
    private byte[] TAG_DF13_value;
    private byte[] TAG_DF12_value;
    private byte[] TAG_DF11_value;
    private byte[] TAG_9F1D_value;
    private byte[] TAG_1F1D_value;

    private byte[] TAG_0000_value;

    public EMVAppParamsBean() {
    }

    /**
     * Stores the text of one node in the matching field. Only nodevalue[0] is read, and the
     * varargs array must hold at least one element or the first index throws. Null or empty text
     * returns before any field changes, so an empty node keeps the earlier value. A repeated node
     * name overwrites the earlier value.
     */
    @Override
    public void setTagValue(String nodename, String... nodevalue) {

        if (TextUtils.isEmpty(nodevalue[0])) {
            return;
        }

        // The Parameters node and the AID node fill 9F06.
        if (nodename.equals(NODE_Parameters) || nodename.equals(NODE_AID)) {
            // Each assignment replaces the array, so if both nodes appear, the later one decides
            // the value of 9F06.
            TAG_9F06_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_ASI)) {
            TAG_DF01_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_DefDDOL)) {
            TAG_DF14_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TermAppVer)) {
            TAG_9F09_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TraCurCode)) {
            TAG_5F2A_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TraCurExp)) {
            TAG_5F36_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TraRefCurCode)) {
            TAG_9F3C_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TraRefCurExp)) {
            TAG_9F3D_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_AcqID)) {
            TAG_9F01_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TerID)) {
            // terminal ID is 8 bytes, padded with spaces
            TAG_9F1C_value = new byte[8];
            // Filling with 0x20 before the copy is what gives the right-padding: for "1234" the
            // field becomes 31 32 33 34 20 20 20 20.
            Arrays.fill(TAG_9F1C_value, (byte) 0x20);
            try {
                // The limit counts UTF-8 bytes, not characters, so a non-ASCII character uses more
                // than one of the 8 slots.
                byte[] tmp = nodevalue[0].getBytes("UTF-8");
                // The ID must fit in 8 UTF-8 bytes. A longer one is not copied, and the field is
                // left as eight spaces.
                if (tmp.length <= TAG_9F1C_value.length)
                    System.arraycopy(tmp, 0, TAG_9F1C_value, 0, tmp.length);
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run;
                // if it did run, the field would stay eight spaces.
                e.printStackTrace();
            }
        } else if (nodename.equals(NODE_MerCatCode)) {
            TAG_9F15_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_MerID)) {
            try {
                // The merchant ID is kept as raw UTF-8 bytes with no padding or length limit,
                // unlike the terminal ID, so its TLV length follows the length of the text.
                TAG_9F16_value = nodevalue[0].getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (nodename.equals(NODE_MerNameLoc)) {
            try {
                // The merchant name gets the same raw UTF-8 handling as the merchant ID, with no
                // fixed length.
                TAG_9F4E_value = nodevalue[0].getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (nodename.equals(NODE_TerFloLim)) {
            TAG_9F1B_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_ThrValBiaRadSel)) {
            TAG_DF15_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_MaxTarPerBiaRanSel)) {
            TAG_DF16_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TarPerRanSel)) {
            TAG_DF17_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TAC_Denial)) {
            TAG_DF13_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TAC_Online)) {
            TAG_DF12_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TAC_Default)) {
            TAG_DF11_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TerRisManDat)) {
            TAG_9F1D_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_DefTDOL)) {
            TAG_1F1D_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_EndingMark)) {
            // The ending mark comes from the XML like any other field, and getBytes writes it last
            // whatever order the nodes arrived in.
            TAG_0000_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        }
    }

    /**
     * Builds the block by joining one getTLVData string per tag and hex-decoding the whole string.
     * The order of the terms is the output order, so a new tag should go before the TAG_0000 term.
     * Fields are read and never cleared, so two calls return the same bytes unless setTagValue
     * runs in between.
     */
    @Override
    public byte[] getBytes() {
        String data = TLVUtil.getTLVData(TAG_9F06, TAG_9F06_value) +
                TLVUtil.getTLVData(TAG_DF01,TAG_DF01_value) +
                TLVUtil.getTLVData(TAG_DF14,TAG_DF14_value) +
                TLVUtil.getTLVData(TAG_9F09,TAG_9F09_value) +
                TLVUtil.getTLVData(TAG_5F2A,TAG_5F2A_value) +
                TLVUtil.getTLVData(TAG_5F36,TAG_5F36_value) +
                TLVUtil.getTLVData(TAG_9F3C,TAG_9F3C_value) +
                TLVUtil.getTLVData(TAG_9F3D,TAG_9F3D_value) +
                TLVUtil.getTLVData(TAG_9F01,TAG_9F01_value) +
                TLVUtil.getTLVData(TAG_9F1C,TAG_9F1C_value) +
                TLVUtil.getTLVData(TAG_9F15,TAG_9F15_value) +
                TLVUtil.getTLVData(TAG_9F16,TAG_9F16_value) +
                TLVUtil.getTLVData(TAG_9F4E,TAG_9F4E_value) +
                TLVUtil.getTLVData(TAG_9F1B,TAG_9F1B_value) +
                TLVUtil.getTLVData(TAG_DF15,TAG_DF15_value) +
                TLVUtil.getTLVData(TAG_DF16,TAG_DF16_value) +
                TLVUtil.getTLVData(TAG_DF17,TAG_DF17_value) +
                TLVUtil.getTLVData(TAG_DF13,TAG_DF13_value) +
                TLVUtil.getTLVData(TAG_DF12,TAG_DF12_value) +
                TLVUtil.getTLVData(TAG_DF11,TAG_DF11_value) +
                TLVUtil.getTLVData(TAG_9F1D,TAG_9F1D_value) +
                TLVUtil.getTLVData(TAG_1F1D,TAG_1F1D_value) +
                TLVUtil.getTLVData(TAG_0000,TAG_0000_value);
        // The joined pieces are decoded as one hex string, so the bytes of the block are those
        // pieces in sequence.
        return FTStrUtil.hexStringToBytes(data);
    }
}
