/*
 * Holds one exception-list entry as TLV rows: the EXCEPTIONlIST attribute fills the PAN row, a
 * PAN_SN child fills the next row, and getBytes joins all rows in table order, including the 0000
 * ending row.
 */
package com.zenlevex.epaypos.example.xmlparser;

import android.text.TextUtils;

import com.example.epaypos600demo.FTStrUtil;
import com.example.epaypos600demo.TLVUtil;

public class ExceptionListBean extends XmlDataBean {
    private final String NODE_EXCEPTIONlIST = "EXCEPTIONlIST";

    private String[][] tlv = {
            {"5A", "PAN", ""},
            {"5F34", "PAN_SN", ""},
            {"0000", "EndingMark", ""},
    };

    @Override
    public void setTagValue(String tag, String... values) {
        if (TextUtils.isEmpty(values[0]))
            return;
        if (tag.equals(NODE_EXCEPTIONlIST)) {
            tlv[0][2] = values[0];
            return;
        }
        // Begins at row 1, so the PAN row is set only from the attribute and never from a child
        // element.
        for (int i = 1; i < tlv.length; i++) {
            if (tag.equals(tlv[i][1])) {
                tlv[i][2] = values[0];
                break;
            }
        }
    }

    @Override
    public byte[] getBytes() {
        String tlvStr = "";
        for (int i = 0; i < tlv.length; i++) {
            tlvStr += TLVUtil.getHexTLV(tlv[i][0], tlv[i][2]);
        }
        return FTStrUtil.hexStringToBytes(tlvStr);
    }
}
