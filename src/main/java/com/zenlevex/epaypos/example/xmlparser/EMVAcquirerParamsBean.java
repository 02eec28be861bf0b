/*
 * Holds terminal and acquirer parameters read from XML nodes and packs them into one TLV byte
 * block. Each parameter pairs a node name, a fixed two-byte tag and a value field that stays null
 * until setTagValue matches its node. Most nodes are hex strings turned into bytes; IFDSerial,
 * MerchantID and MerchantNameLocation are kept as UTF-8 text, and TerminalID is padded to 8 bytes.
 * getBytes emits all nineteen tags in a fixed order with EndingMark last, so setTagValue calls may
 * arrive in any order before it.
 */
package com.zenlevex.epaypos.example.xmlparser;

import android.text.TextUtils;

import com.example.epaypos600demo.FTStrUtil;
import com.example.epaypos600demo.TLVUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class EMVAcquirerParamsBean extends XmlDataBean {

    private static final String NODE_TerCouCode = "TerminalCountryCode";
    /**
     * Values above 0x7F do not fit a signed byte literal, hence the (byte) cast; the 0x5F tags
     * need none.
     */
    private static final byte[] TAG_9F1A = new byte[]{(byte) 0x9F, 0x1A};
    /**
     * Like every *_value field, this stays null until its node arrives with a non-empty value, and
     * a later node of the same name overwrites it.
     */
    private byte[] TAG_9F1A_value;

    private static final String NODE_TraCurCode = "TransCurrencyCode";
    private static final byte[] TAG_5F2A = new byte[]{0x5F, 0x2A};
    private byte[] TAG_5F2A_value;

    private static final String NODE_TraCurExp = "TransCurrencyExponent";
    private static final byte[] TAG_5F36 = new byte[]{0x5F, 0x36};
    private byte[] TAG_5F36_value;

    private static final String NODE_TraRefCurCode = "TransRefCurrencyCode";
    private static final byte[] TAG_9F3C = new byte[]{(byte) 0x9F, 0x3C};
    private byte[] TAG_9F3C_value;

    private static final String NODE_TraRefCurExp = "TransRefCurrencyExponent";
    private static final byte[] TAG_9F3D = new byte[]{(byte) 0x9F, 0x3D};
    private byte[] TAG_9F3D_value;

    private static final String NODE_AcqID = "AcquirerID";
    private static final byte[] TAG_9F01 = new byte[]{(byte) 0x9F, 0x01};
    private byte[] TAG_9F01_value;

    private static final String NODE_TerID = "TerminalID";
    private static final byte[] TAG_9F1C = new byte[]{(byte) 0x9F, 0x1C};
    private byte[] TAG_9F1C_value;

    private static final String NODE_IFDSer = "IFDSerial";
    private static final byte[] TAG_9F1E = new byte[]{(byte) 0x9F, 0x1E};
    private byte[] TAG_9F1E_value;

    private static final String NODE_MerCatCode = "MerchantCategoryCode";
    private static final byte[] TAG_9F15 = new byte[]{(byte) 0x9F, 0x15};
    private byte[] TAG_9F15_value;

    private static final String NODE_MerID = "MerchantID";
    private static final byte[] TAG_9F16 = new byte[]{(byte) 0x9F, 0x16};
    private byte[] TAG_9F16_value;

    private static final String NODE_MerNameLoc = "MerchantNameLocation";
    private static final byte[] TAG_9F4E = new byte[]{(byte) 0x9F, 0x4E};
    private byte[] TAG_9F4E_value;

    private static final String NODE_TerFloLim = "TermFloorLimit";
    private static final byte[] TAG_9F1B = new byte[]{(byte) 0x9F, 0x1B};
    private byte[] TAG_9F1B_value;

    private static final String NODE_ThrValBiaRadSel = "ThresholdValueBiasedRandSel";
    private static final byte[] TAG_DF15 = new byte[]{(byte) 0xDF, 0x15};
    private byte[] TAG_DF15_value;

    private static final String NODE_MaxTarPerBiaRanSel = "MaxTargetPercentBiasedRandSel";
    private static final byte[] TAG_DF16 = new byte[]{(byte) 0xDF, 0x16};
    private byte[] TAG_DF16_value;

    private static final String NODE_TarPerRanSel = "TargetPercentRandSel";
    private static final byte[] TAG_DF17 = new byte[]{(byte) 0xDF, 0x17};
    private byte[] TAG_DF17_value;

    private static final String NODE_TAC_Denial = "TAC_Denial";
    private static final byte[] TAG_DF13 = new byte[]{(byte) 0xDF, 0x13};
    private byte[] TAG_DF13_value;

    private static final String NODE_TAC_Online = "TAC_Online";
    private static final byte[] TAG_DF12 = new byte[]{(byte) 0xDF, 0x12};
    private byte[] TAG_DF12_value;

    private static final String NODE_TAC_Default = "TAC_Default";
    private static final byte[] TAG_DF11 = new byte[]{(byte) 0xDF, 0x11};
    private byte[] TAG_DF11_value;

    private static final String NODE_EndingMark = "EndingMark";
    /**
     * EndingMark's tag is two zero bytes; its value is read from XML like any hex field.
     */
    private static final byte[] TAG_0000 = new byte[]{0x00, 0x00};
    private byte[] TAG_0000_value;

    @Override
    public void setTagValue(String nodeName, String... values) {
        // An empty or null first value returns before any branch, so it can never clear a value
        // set earlier; an unknown node name falls through every branch and changes nothing.
        if (TextUtils.isEmpty(values[0]))
            return;

        // Names are compared with equals, exactly and case-sensitively; a null nodeName throws
        // NullPointerException.
        if (nodeName.equals(NODE_TerCouCode))
            TAG_9F1A_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_TraCurCode))
            TAG_5F2A_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_TraCurExp))
            TAG_5F36_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_TraRefCurCode))
            TAG_9F3C_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_TraRefCurExp))
            TAG_9F3D_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_AcqID))
            TAG_9F01_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_TerID)) {
            // A new 8-byte buffer replaces any earlier TerminalID on every call.
            TAG_9F1C_value = new byte[8];
            // Prefilling with spaces right-pads short IDs: "T01" becomes the bytes for T, 0 and 1
            // followed by five 0x20 bytes.
            Arrays.fill(TAG_9F1C_value, (byte) ' ');
            try {
                // Length is counted in UTF-8 bytes, not characters, so a non-ASCII letter uses two
                // or more of the 8 bytes.
                byte[] tmp = values[0].getBytes("UTF-8");
                // Its UTF-8 form must fit in 8 bytes, or it is not copied and the field stays
                // blank.
                if (tmp.length <= TAG_9F1C_value.length)
                    System.arraycopy(tmp, 0, TAG_9F1C_value, 0, tmp.length);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this catch is not
                // expected to run; if it did, the field would keep its eight spaces.
                e.printStackTrace();
            }
        } else if (nodeName.equals(NODE_IFDSer)) {
            try {
                // IFDSerial is stored as raw UTF-8, with no length limit or padding, unlike
                // TerminalID.
                TAG_9F1E_value = values[0].getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (nodeName.equals(NODE_MerCatCode))
            TAG_9F15_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_MerID)) {
            try {
                // MerchantID is also raw, unpadded UTF-8 text.
                TAG_9F16_value = values[0].getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (nodeName.equals(NODE_MerNameLoc)) {
            try {
                // MerchantNameLocation likewise keeps the node text as UTF-8 bytes of whatever
                // length it has.
                TAG_9F4E_value = values[0].getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (nodeName.equals(NODE_TerFloLim))
            TAG_9F1B_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_ThrValBiaRadSel))
            TAG_DF15_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_MaxTarPerBiaRanSel))
            TAG_DF16_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_TarPerRanSel))
            TAG_DF17_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_TAC_Denial))
            TAG_DF13_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_TAC_Online))
            TAG_DF12_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_TAC_Default))
            TAG_DF11_value = FTStrUtil.hexStringToBytes(values[0]);
        else if (nodeName.equals(NODE_EndingMark))
            TAG_0000_value = FTStrUtil.hexStringToBytes(values[0]);
    }

    @Override
    public byte[] getBytes() {
        // The output order is fixed here, not by the order of the XML nodes, and the TAC rows are
        // emitted as DF13, DF12, DF11. Fields never set are passed as null, so TLVUtil.getTLVData
        // decides what they yield.
        String data = TLVUtil.getTLVData(TAG_9F1A, TAG_9F1A_value)
                + TLVUtil.getTLVData(TAG_5F2A, TAG_5F2A_value)
                + TLVUtil.getTLVData(TAG_5F36, TAG_5F36_value)
                + TLVUtil.getTLVData(TAG_9F3C, TAG_9F3C_value)
                + TLVUtil.getTLVData(TAG_9F3D, TAG_9F3D_value)
                + TLVUtil.getTLVData(TAG_9F01, TAG_9F01_value)
                + TLVUtil.getTLVData(TAG_9F1C, TAG_9F1C_value)
                + TLVUtil.getTLVData(TAG_9F1E, TAG_9F1E_value)
                + TLVUtil.getTLVData(TAG_9F15, TAG_9F15_value)
                + TLVUtil.getTLVData(TAG_9F16, TAG_9F16_value)
                + TLVUtil.getTLVData(TAG_9F4E, TAG_9F4E_value)
                + TLVUtil.getTLVData(TAG_9F1B, TAG_9F1B_value)
                + TLVUtil.getTLVData(TAG_DF15, TAG_DF15_value)
                + TLVUtil.getTLVData(TAG_DF16, TAG_DF16_value)
                + TLVUtil.getTLVData(TAG_DF17, TAG_DF17_value)
                + TLVUtil.getTLVData(TAG_DF13, TAG_DF13_value)
                + TLVUtil.getTLVData(TAG_DF12, TAG_DF12_value)
                + TLVUtil.getTLVData(TAG_DF11, TAG_DF11_value)
                + TLVUtil.getTLVData(TAG_0000, TAG_0000_value);

        // The pieces are hex strings, joined before a single conversion to bytes.
        return FTStrUtil.hexStringToBytes(data);
    }
}
