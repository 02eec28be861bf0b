/*
 * Builds one output-template record. The parser passes the message element's three attributes and
 * the texts of the MsgType and tag_1F4x children to setTagValue, which routes each value by
 * element name to a field. getBytes then emits those fields as hex TLV in a fixed order and
 * converts the result to bytes. Each value has a setter, a getter and a *_tlv method that pairs it
 * with its hex tag.
 */
package com.zenlevex.epaypos.example.xmlparser;

import com.example.epaypos600demo.FTStrUtil;
import com.example.epaypos600demo.TLVUtil;

public class OutputTemplateBean extends XmlDataBean {
    /**
     * Element names the parser passes as the tag argument; they differ from the hex tags below,
     * e.g. element tag_1F42 feeds tag 1F42 and MsgType feeds 1F64.
     */
    private static final String NODE_MESSAGE = "message";
    private static final String NODE_MSGTYPE = "MsgType";
    private static final String NODE_TAG_1F40 = "tag_1F40";
    private static final String NODE_TAG_1F41 = "tag_1F41";
    private static final String NODE_TAG_1F42 = "tag_1F42";
    private static final String NODE_TAG_1F4B = "tag_1F4B";
    private static final String NODE_TAG_0000 = "EndingMark";

    /**
     * Hex tags written into the TLV output, one per value field.
     */
    private final String TAG_1F48 = "1F48";
    private final String TAG_1F64 = "1F64";
    private final String TAG_1F12 = "1F12";
    private final String TAG_9C = "9C";
    private final String TAG_1F42 = "1F42";
    private final String TAG_1F4B = "1F4B";
    private final String TAG_1F41 = "1F41";
    private final String TAG_1F40 = "1F40";
    private final String TAG_0000 = "0000";
    /**
     * Value fields start null and stay null until their element is seen.
     */
    private String tag_1F48_value;
    private String tag_1F64_value;
    private String tag_1F12_value;
    private String tag_9C_value;
    private String tag_1F42_value;
    private String tag_1F4B_value;
    private String tag_1F41_value;
    private String tag_1F40_value;
    private String tag_0000_value;

    public OutputTemplateBean() {
    }

    public void setTag_1F48_value(String tag_1F48_value) {
        this.tag_1F48_value = tag_1F48_value;
    }

    public String getTag_1F48_value() {
        return tag_1F48_value;
    }

    /**
     * Each *_tlv method pairs its hex tag with the current field value through TLVUtil.getHexTLV
     * and passes the value as stored, null included.
     */
    public String getTag_1F48_tlv() {
        return TLVUtil.getHexTLV(TAG_1F48, this.getTag_1F48_value());
    }

    public void setTag_1F64_value(String tag_1F64_value) {
        this.tag_1F64_value = tag_1F64_value;
    }

    public String getTag_1F64_value() {
        return tag_1F64_value;
    }

    public String getTag_1F64_tlv() {
        return TLVUtil.getHexTLV(TAG_1F64, this.getTag_1F64_value());
    }

    public void setTag_1F12_value(String tag_1F12_value) {
        this.tag_1F12_value = tag_1F12_value;
    }

    public String getTag_1F12_value() {
        return tag_1F12_value;
    }

    public String getTag_1F12_tlv() {
        return TLVUtil.getHexTLV(TAG_1F12, this.getTag_1F12_value());
    }

    public void setTag_9C_value(String tag_9C_value) {
        this.tag_9C_value = tag_9C_value;
    }

    public String getTag_9C_value() {
        return tag_9C_value;
    }

    public String getTag_9C_tlv() {
        return TLVUtil.getHexTLV(TAG_9C, this.getTag_9C_value());
    }

    public void setTag_1F42_value(String tag_1F42_value) {
        this.tag_1F42_value = tag_1F42_value;
    }

    public String getTag_1F42_value() {
        return tag_1F42_value;
    }

    public String getTag_1F42_tlv() {
        return TLVUtil.getHexTLV(TAG_1F42, this.getTag_1F42_value());
    }

    public void setTag_1F4B_value(String tag_1F4B_value) {
        this.tag_1F4B_value = tag_1F4B_value;
    }

    public String getTag_1F4B_value() {
        return tag_1F4B_value;
    }

    public String getTag_1F4B_tlv() {
        return TLVUtil.getHexTLV(TAG_1F4B, this.getTag_1F4B_value());
    }

    public void setTag_1F41_value(String tag_1F41_value) {
        this.tag_1F41_value = tag_1F41_value;
    }

    public String getTag_1F41_value() {
        return tag_1F41_value;
    }

    public String getTag_1F41_tlv() {
        return TLVUtil.getHexTLV(TAG_1F41, this.getTag_1F41_value());
    }

    public void setTag_1F40_value(String tag_1F40_value) {
        this.tag_1F40_value = tag_1F40_value;
    }

    public String getTag_1F40_value() {
        return tag_1F40_value;
    }

    public String getTag_1F40_tlv() {
        return TLVUtil.getHexTLV(TAG_1F40, this.getTag_1F40_value());
    }

    public void setTag_0000_value(String tag_0000_value) {
        this.tag_0000_value = tag_0000_value;
    }

    public String getTag_0000_value() {
        return tag_0000_value;
    }

    public String getTag_0000_tlv() {
        return TLVUtil.getHexTLV(TAG_0000, this.getTag_0000_value());
    }

    @Override
    public void setTagValue(String tag, String... values) {
        // The message attributes are read by position: attribute 0 becomes tag 1F48, attribute 1
        // tag 9C and attribute 2 tag 1F12, so reordering them in the XML swaps the values; names
        // that match no branch are ignored.
        if (tag.equals(NODE_MESSAGE)) {
            this.setTag_1F48_value(values[0]);
            this.setTag_9C_value(values[1]);
            this.setTag_1F12_value(values[2]);
        } else if (tag.equals(NODE_MSGTYPE)) {
            this.setTag_1F64_value(values[0]);
        } else if (tag.equals(NODE_TAG_1F42)) {
            this.setTag_1F42_value(values[0]);
        } else if (tag.equals(NODE_TAG_1F41)) {
            this.setTag_1F41_value(values[0]);
        } else if (tag.equals(NODE_TAG_1F4B)) {
            this.setTag_1F4B_value(values[0]);
        } else if (tag.equals(NODE_TAG_1F40)) {
            this.setTag_1F40_value(values[0]);
        } else if (tag.equals(NODE_TAG_0000)) {
            this.setTag_0000_value(values[0]);
        }
    }

    @Override
    public byte[] getBytes() {
        // The output order is 1F48, 1F64, 1F12, 9C, 1F42, 1F4B, 1F41, 1F40, which differs from the
        // order in which the values arrive; tag 0000 is not part of it.
        String tlvStr =
                this.getTag_1F48_tlv()
                        + this.getTag_1F64_tlv()
                        + this.getTag_1F12_tlv()
                        + this.getTag_9C_tlv()
                        + this.getTag_1F42_tlv()
                        + this.getTag_1F4B_tlv()
                        + this.getTag_1F41_tlv()
                        + this.getTag_1F40_tlv();

        return FTStrUtil.hexStringToBytes(tlvStr);
    }

    @Override
    public String toString() {
        // Concatenates the raw values only, without tags or lengths; an unset field appears as the
        // text null, e.g. with only 1F48 set to 01 the result starts 01null.
        String tlvStr = this.tag_1F48_value + this.tag_1F64_value + this.tag_1F12_value + this.tag_9C_value
                + this.tag_1F42_value + this.tag_1F4B_value + this.tag_1F41_value + this.tag_1F40_value;
        return tlvStr;
    }
}
