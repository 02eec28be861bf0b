/*
 * Keeps application parameters in a table of tag, node name and value rows, and writes them out as
 * a TLV byte block. setTagValue puts XML node text into the value column. getBytes walks the table
 * in row order, appends getHexTLV of each tag and value, and hex-decodes the result.
 */
package com.zenlevex.epaypos.example.xmlparser;

import android.text.TextUtils;

import com.example.epaypos600demo.FTStrUtil;
import com.example.epaypos600demo.TLVUtil;

public class EMVCLAppParamsBean extends XmlDataBean {

    //AID KernelID TransType ASI AcquirerID
    //TermAppVersion Mag-stripeAppVersion MerchantCategoryCode
    //TerminalType AdditionalTerminalCapabilities TransCurrencyCode TransCurrencyExponent
    //MobileSupportIndicator PayPassKernelID CardDataInputCapability
    //CVMCapability_Required CVMCapability_NotRequired
    //DefaultUDOL KernelConfiguration Mag-stripeCVMCapability_Required
    //SecurityCapability TAC_Default TAC_Denial TAC_Online
    //ContactlessReaderFloorLimit ContactlessTransactionLimit_NoOnDevice
    //ContactlessTransactionLimit_Ondevice ContactlessReaderCVMRequiredLimit
    //Mag-stripeCVMCapability_NotRequired MessageHoldTime
    //HoldTimeValue ExtraTags EndingMark

    private static final String NODE_Parameters="Parameters";

    /**
     * Column 0 holds the hex tag, column 1 the XML node name, and column 2 the stored value as
     * text rather than bytes. Row order is the output order, with EndingMark last. The table is an
     * instance field, so each bean keeps its own values.
     */
    private String[][] tlv={
            {"9F06","AID",""},
            {"1F48","KernelID",""},
            {"9C","TransType",""},
            {"DF01","ASI",""},
            {"9F01","AcquirerID",""},
            {"9F09","TermAppVersion",""},
            {"9F6D","Mag-stripeAppVersion",""},
            {"9F15","MerchantCategoryCode",""},
            {"9F35","TerminalType",""},
            {"9F40","AdditionalTerminalCapabilities",""},
            {"5F2A","TransCurrencyCode",""},
            {"5F36","TransCurrencyExponent",""},
            {"9F7E","MobileSupportIndicator",""},
            {"DF810C","PayPassKernelID",""},
            {"DF8117","CardDataInputCapability",""},
            {"DF8118","CVMCapability_Required",""},
            {"DF8119","CVMCapability_NotRequired",""},
            {"DF811A","DefaultUDOL",""},
            {"DF811B","KernelConfiguration",""},
            {"DF811E","Mag-stripeCVMCapability_Required",""},
            {"DF811F","SecurityCapability",""},
            {"DF8120","TAC_Default",""},
            {"DF8121","TAC_Denial",""},
            {"DF8122","TAC_Online",""},
            {"DF8123","ContactlessReaderFloorLimit",""},
            {"DF8124","ContactlessTransactionLimit_NoOnDevice",""},
            {"DF8125","ContactlessTransactionLimit_Ondevice",""},
            {"DF8126","ContactlessReaderCVMRequiredLimit",""},
            {"DF812C","Mag-stripeCVMCapability_NotRequired",""},
            {"DF812D","MessageHoldTime",""},
            {"DF8130","HoldTimeValue",""},
            {"70","ExtraTags",""},
            {"0000","EndingMark",""},
    };

    @Override
    public void setTagValue(String nodename, String... nodevalue) {

        // A null or empty first value changes nothing.
        if (TextUtils.isEmpty(nodevalue[0])) {
            return;
        }

        // The Parameters node needs three values, and fewer make nodevalue[1] or nodevalue[2]
        // throw. Only the first value is checked for emptiness, so the other two are stored as
        // given.
        if (nodename.equals(NODE_Parameters)) {
            // Parameters node carries AID, KernelID and TransType
            tlv[0][2]=nodevalue[0];
            tlv[1][2]=nodevalue[1];
            tlv[2][2]=nodevalue[2];
        } else {
            // The loop starts at row 3, so AID, KernelID and TransType can only come from
            // Parameters, and a node named after one of them is ignored. The first row with a
            // matching name takes the value.
            for(int i=3;i<tlv.length;i++){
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
        // Rows that were never set still reach getHexTLV, with an empty string as the value.
        for(int i=0;i<tlv.length;i++){
          data += TLVUtil.getHexTLV(tlv[i][0], tlv[i][2]);
        }
        return FTStrUtil.hexStringToBytes(data);
    }
}
