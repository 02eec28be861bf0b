/*
 * Collects one public-key record from XML nodes and serializes it as hex TLV. setTagValue writes
 * into the value column of a fixed table. getBytes passes every row to TLVUtil.getHexTLV in table
 * order, EndingMark last, then converts the joined hex to bytes.
 */
package com.zenlevex.epaypos.example.xmlparser;

import android.text.TextUtils;

import com.example.epaypos600demo.FTStrUtil;
import com.example.epaypos600demo.TLVUtil;

public class CAPubKeyBean extends XmlDataBean {
    private final String NODE_PUBKEY = "PUBKEY";
    private String[][] tlv = new String[][]{
            {"DF08", "RID", ""},
            {"9F22", "PUBKEY_INDEX", ""},
            {"DF02", "MODULUS", ""},
            {"DF04", "PUBEXP", ""},
            {"DF03", "DIGEST", ""},
            {"DF05", "ValidDate", ""},
            {"0000", "EndingMark", ""},
    };

    @Override
    public void setTagValue(String nodeName, String... values) {
        if (TextUtils.isEmpty(values[0]))
            return;
        // A PUBKEY node must carry two values, values[0] for RID and values[1] for PUBKEY_INDEX;
        // the loop below starts at 2, so those rows are set only here.
        if (nodeName.equals(NODE_PUBKEY)) {
            tlv[0][2] = values[0];
            tlv[1][2] = values[1];
        } else {
            for (int i = 2; i < tlv.length; i++) {
                if (nodeName.equals(tlv[i][1])) {
                    tlv[i][2] = values[0];
                    return;
                }
            }
        }
    }

    @Override
    public byte[] getBytes() {
        String data = "";
        for (int i = 0; i < tlv.length; i++)
            data += TLVUtil.getHexTLV(tlv[i][0], tlv[i][2]);
        return FTStrUtil.hexStringToBytes(data);
    }
}
