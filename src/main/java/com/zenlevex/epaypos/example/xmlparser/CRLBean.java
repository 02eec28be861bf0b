/*
 * Collects one CRL record from XML nodes and serializes it as hex TLV. setTagValue fills the value
 * column of a fixed table. getBytes passes each row to TLVUtil.getHexTLV in table order,
 * EndingMark last, then converts the joined hex to bytes.
 */
package com.zenlevex.epaypos.example.xmlparser;

import android.text.TextUtils;

import com.example.epaypos600demo.FTStrUtil;
import com.example.epaypos600demo.TLVUtil;

public class CRLBean extends XmlDataBean {

    private final String NODE_CRL = "CRL";
    private String[][] tlv = new String[][]{
            {"DF08", "RID", ""},
            {"9F22", "PUBKEY_INDEX", ""},
            {"DF09", "Cert_SN", ""},
            {"DF0A", "AdditionData", ""},
            {"0000", "EndingMark", ""},
    };

    @Override
    public void setTagValue(String nodeName, String... values) {
        if (TextUtils.isEmpty(values[0]))
            return;
        // The CRL node fills only RID; the loop starts at 1, so unlike CAPubKeyBean, PUBKEY_INDEX
        // is set by its own node name.
        if (nodeName.equals(NODE_CRL)) {
            tlv[0][2] = values[0];
        } else {
            for (int i = 1; i < tlv.length; i++) {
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
