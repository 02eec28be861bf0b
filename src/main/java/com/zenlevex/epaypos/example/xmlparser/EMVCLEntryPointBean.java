/*
 * Collects one contactless entry-point record as TLV. The parser feeds the EntryPoint element's
 * attributes and its child-element texts through setTagValue into a per-instance table of tag,
 * element name and value. getBytes then flattens that table into bytes, in row order.
 */
package com.zenlevex.epaypos.example.xmlparser;

import android.text.TextUtils;

import com.example.epaypos600demo.FTStrUtil;
import com.example.epaypos600demo.TLVUtil;

public class EMVCLEntryPointBean extends XmlDataBean {
    private static final String NODE_EntryPoint = "EntryPoint";

    private String[][] tlv = {
            // filled from the EntryPoint node attributes
            {"9F06", "AID", ""},
            {"1F48", "KernelID", ""},
            {"9C", "TransType", ""},

            {"1F5E", "StatusCheck", ""},
            {"1F5F", "ZeroAmountAllowed", ""},
            {"1F60", "ReaderContactlessTransactionLimit", ""},
            {"1F61", "ReaderContactlessFloorLimit", ""},
            {"9F1B", "TerminalFloorLimit", ""},
            {"1F63", "ReaderContactlessCVMRequiredLimit", ""},
            {"9F66", "TerminalTransactionQualifier", ""},
            {"9F29", "ExtendedSelectionSupportFlag", ""},
            {"0000", "EndingMark", ""},
    };

    @Override
    public void setTagValue(String tag, String... values) {
        // An empty first value drops the whole call, so an EntryPoint element with an empty first
        // attribute leaves all three attribute rows blank.
        if (TextUtils.isEmpty(values[0]))
            return;
        if (tag.equals(NODE_EntryPoint)) {
            tlv[0][2] = values[0];
            tlv[1][2] = values[1];
            tlv[2][2] = values[2];
            return;
        }
        // Starts at row 3 because rows 0 to 2 come only from the EntryPoint attributes; a name
        // that matches no row is ignored.
        for (int i = 3; i < tlv.length; i++) {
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
