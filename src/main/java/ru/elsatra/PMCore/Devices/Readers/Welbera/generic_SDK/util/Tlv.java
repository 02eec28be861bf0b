package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

/**
 * One TLV record, tag and value as hex text.
 */
public class Tlv {
    private String tag;
    private String value;

    public Tlv(String tag, String value) {
        this.tag = tag;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }
}
