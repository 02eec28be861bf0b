/*
 * Keeps XML node values in a table of tag, node name and value rows, and writes them out in row
 * order as a TLV byte block, the same way as EMVCLAppParamsBean.
 */
package com.zenlevex.epaypos.example.xmlparser;

import android.text.TextUtils;

import com.example.epaypos600demo.FTStrUtil;
import com.example.epaypos600demo.TLVUtil;

public class EMVCLDRLBean extends XmlDataBean {

    //ProgramID StatusCheck ZeroAmountAllowed ZeroAmountCheckOnlineOption ReaderContactlessTransactionLimit
    //TerminalFloorLimit ReaderContactlessFloorLimit ReaderContactlessCVMRequiredLimit EndingMark

    private final String NODE_DRL="DRL";

    private String[][] tlv={
            {"9F5A","ProgramID",""},
            {"1F5E","StatusCheck",""},
            {"1F5F","ZeroAmountAllowed",""},
            {"1F62","ZeroAmountCheckOnlineOption",""},
            {"1F60","ReaderContactlessTransactionLimit",""},
            {"9F1B","TerminalFloorLimit",""},
            {"1F61","ReaderContactlessFloorLimit",""},
            {"1F63","ReaderContactlessCVMRequiredLimit",""},
            {"0000","EndingMark",""},
    };

    public EMVCLDRLBean() {
    }

    @Override
    public void setTagValue(String nodename, String... nodevalue) {

        if (TextUtils.isEmpty(nodevalue[0])) {
            return;
        }

        // ProgramID takes the first value of the DRL node. The loop below starts at row 1, so a
        // node named ProgramID is ignored.
        if (nodename.equals(NODE_DRL)) {
            // DRL node carries the ProgramID
            tlv[0][2]=nodevalue[0];
        } else {
            for(int i=1;i<tlv.length;i++){
                if(nodename.equals(tlv[i][1])){
                    tlv[i][2]=nodevalue[0];
                    break;
                }
            }
        }

    }

    @Override
    public byte[] getBytes() {
        String data="";
        // Rows that were never set pass an empty value to getHexTLV, and EndingMark, the last row,
        // ends the block.
        for(int i=0;i<tlv.length;i++){
            data += TLVUtil.getHexTLV(tlv[i][0], tlv[i][2]);
        }
        return FTStrUtil.hexStringToBytes(data);
    }
}
