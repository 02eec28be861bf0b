/*
 * Gathers acquirer parameters from XML nodes and writes them out as one TLV byte block, in the
 * same way as EMVAppParamsBean. setTagValue maps each known node name to one field. Most values
 * are hex-decoded, the merchant ID, IFD serial and merchant name are kept as UTF-8 bytes, and the
 * terminal ID is padded with spaces to 8 bytes. getBytes writes the tags in a fixed order, ending
 * with the 0000 entry, and hex-decodes the joined string. State lives in the fields, so a record
 * should be filled completely before getBytes is called.
 */
package com.zenlevex.epaypos.example.xmlparser;

import android.text.TextUtils;

import com.example.epaypos600demo.FTStrUtil;
import com.example.epaypos600demo.TLVUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class EMVCLAcquirerParamsBean extends XmlDataBean {

    /**
     * setTagValue compares these names exactly, so a node with a different case or an unlisted
     * name falls through every branch and is ignored.
     */
    private static final String NODE_AccType="AccountType";
    private static final String NODE_EndingMark="EndingMark";
    private static final String NODE_ExtraTags="ExtraTags";
    private static final String NODE_IFDSer="IFDSerial";
    private static final String NODE_MaxTorTraLogRecLif="MaxTornTransactionLogRecordLifetime";
    private static final String NODE_MaxTorTraLogRecNum="MaxTornTransactionLogRecordsNumber";
    private static final String NODE_MerID="MerchantID";
    private static final String NODE_MerNameLoc="MerchantNameLocation";
    private static final String NODE_MesHolTim_PreCarAg="MessageHoldTime_PresentCardAgain";
    private static final String NODE_MesHolTim_RemCard="MessageHoldTime_RemovCard";
    private static final String NODE_MesHolTim_SeePho="MessageHoldTime_SeePhone";
    private static final String NODE_TAC_Default="TAC_Default";
    private static final String NODE_TAC_Denial="TAC_Denial";
    private static final String NODE_TAC_Online="TAC_Online";
    private static final String NODE_TerCap="TerminalCapabilities";
    private static final String NODE_TerCouCode="TerminalCountryCode";
    private static final String NODE_TerID="TerminalID";

    private static final byte[] TAG_5F57 = new byte[]{(byte)0x5F, 0x57};
    private static final byte[] TAG_9F16 = new byte[]{(byte)0x9F, 0x16};
    private static final byte[] TAG_9F1A = new byte[]{(byte)0x9F, 0x1A};
    private static final byte[] TAG_9F1C = new byte[]{(byte)0x9F, 0x1C};
    private static final byte[] TAG_9F1E = new byte[]{(byte)0x9F, 0x1E};
    private static final byte[] TAG_9F33 = new byte[]{(byte)0x9F, 0x33};
    private static final byte[] TAG_9F4E = new byte[]{(byte)0x9F, 0x4E};
    private static final byte[] TAG_DF13 = new byte[]{(byte)0xDF, 0x13};
    private static final byte[] TAG_DF12 = new byte[]{(byte)0xDF, 0x12};
    private static final byte[] TAG_DF11 = new byte[]{(byte)0xDF, 0x11};
    /**
     * These tags are three bytes long and TAG_70 is one byte long, so the tags passed to
     * getTLVData vary in length.
     */
    private static final byte[] TAG_DF811C = new byte[]{(byte)0xDF, (byte)0x81, (byte)0x1C};
    private static final byte[] TAG_DF811D = new byte[]{(byte)0xDF, (byte)0x81, (byte)0x1D};
    private static final byte[] TAG_1F5B = new byte[]{(byte)0x1F, (byte)0x5B};
    private static final byte[] TAG_1F5C = new byte[]{(byte)0x1F, (byte)0x5C};
    private static final byte[] TAG_1F5D = new byte[]{(byte)0x1F, (byte)0x5D};
    private static final byte[] TAG_70 = new byte[]{(byte)0x70};

    /**
     * This entry is written after all others in getBytes.
     */
    private static final byte[] TAG_0000 = new byte[]{0x00, 0x00};

    /**
     * Each field stays null until a non-empty node maps to it, and a later node with the same name
     * replaces it.
     */
    private byte[] TAG_5F57_value;
    private byte[] TAG_9F16_value;
    private byte[] TAG_9F1A_value;
    private byte[] TAG_9F1C_value;
    private byte[] TAG_9F1E_value;
    private byte[] TAG_9F33_value;
    private byte[] TAG_9F4E_value;
    private byte[] TAG_DF13_value;
    private byte[] TAG_DF12_value;
    private byte[] TAG_DF11_value;
    private byte[] TAG_DF811C_value;
    private byte[] TAG_DF811D_value;
    private byte[] TAG_1F5B_value;
    private byte[] TAG_1F5C_value;
    private byte[] TAG_1F5D_value;
    private byte[] TAG_70_value;

    private byte[] TAG_0000_value;

    public EMVCLAcquirerParamsBean() {
    }

    @Override
    public void setTagValue(String nodename, String... nodevalue) {

        // A null or empty first value leaves every field untouched, and an empty varargs array
        // throws when nodevalue[0] is indexed.
        if (TextUtils.isEmpty(nodevalue[0])) {
            return;
        }

        if (nodename.equals(NODE_AccType)) {
            TAG_5F57_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_MerID)) {
            try {
                TAG_9F16_value = nodevalue[0].getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (nodename.equals(NODE_TerCouCode)) {
            TAG_9F1A_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TerID)) {
            // terminal ID is 8 bytes, padded with spaces
            TAG_9F1C_value = new byte[8];
            // For example, "T1" becomes 54 31 20 20 20 20 20 20.
            Arrays.fill(TAG_9F1C_value, (byte) 0x20);
            try {
                // The 8-byte limit counts UTF-8 bytes, so a non-ASCII character uses more than one
                // slot.
                byte[] tmp = nodevalue[0].getBytes("UTF-8");
                // An ID longer than 8 UTF-8 bytes is not copied, and the field is left as eight
                // spaces.
                if (tmp.length <= TAG_9F1C_value.length)
                    System.arraycopy(tmp, 0, TAG_9F1C_value, 0, tmp.length);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run; the field would remain eight spaces.
                e.printStackTrace();
            }
        } else if (nodename.equals(NODE_IFDSer)) {
            try {
                // The IFD serial is kept as raw UTF-8 with no padding, so its length is the length
                // of the text.
                TAG_9F1E_value = nodevalue[0].getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (nodename.equals(NODE_TerCap)) {
            TAG_9F33_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_MerNameLoc)) {
            try {
                // The merchant name is stored the same way, with no fixed length.
                TAG_9F4E_value = nodevalue[0].getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (nodename.equals(NODE_TAC_Denial)) {
            TAG_DF13_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TAC_Online)) {
            TAG_DF12_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_TAC_Default)) {
            TAG_DF11_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_MaxTorTraLogRecLif)) {
            TAG_DF811C_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_MaxTorTraLogRecNum)) {
            TAG_DF811D_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_MesHolTim_RemCard)) {
            TAG_1F5B_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_MesHolTim_PreCarAg)) {
            TAG_1F5C_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_MesHolTim_SeePho)) {
            TAG_1F5D_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_ExtraTags)) {
            // The whole hex string becomes the value of the single tag 70 entry.
            TAG_70_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        } else if (nodename.equals(NODE_EndingMark)) {
            // Whatever order the nodes arrive in, getBytes still writes this value last.
            TAG_0000_value = FTStrUtil.hexStringToBytes(nodevalue[0]);
        }
    }

    /**
     * The order of the terms below is the output order, and the TAG_0000 term is last, so a new
     * tag should be inserted before it. Calling getBytes does not clear any field.
     */
    @Override
    public byte[] getBytes() {
        String data = TLVUtil.getTLVData(TAG_5F57, TAG_5F57_value) +
                TLVUtil.getTLVData(TAG_9F16, TAG_9F16_value) +
                TLVUtil.getTLVData(TAG_9F1A, TAG_9F1A_value) +
                TLVUtil.getTLVData(TAG_9F1C, TAG_9F1C_value) +
                TLVUtil.getTLVData(TAG_9F1E, TAG_9F1E_value) +
                TLVUtil.getTLVData(TAG_9F33, TAG_9F33_value) +
                TLVUtil.getTLVData(TAG_9F4E, TAG_9F4E_value) +
                TLVUtil.getTLVData(TAG_DF13, TAG_DF13_value) +
                TLVUtil.getTLVData(TAG_DF12, TAG_DF12_value) +
                TLVUtil.getTLVData(TAG_DF11, TAG_DF11_value) +
                TLVUtil.getTLVData(TAG_DF811C, TAG_DF811C_value) +
                TLVUtil.getTLVData(TAG_DF811D, TAG_DF811D_value) +
                TLVUtil.getTLVData(TAG_1F5B, TAG_1F5B_value) +
                TLVUtil.getTLVData(TAG_1F5C, TAG_1F5C_value) +
                TLVUtil.getTLVData(TAG_1F5D, TAG_1F5D_value) +
                TLVUtil.getTLVData(TAG_70, TAG_70_value) +
                TLVUtil.getTLVData(TAG_0000, TAG_0000_value);
        // The joined pieces are decoded as one hex string, so the bytes of the block are those
        // pieces in sequence.
        return FTStrUtil.hexStringToBytes(data);
    }
}
