/*
 * Collects EMV terminal settings and turns the ones marked present into a run of tag-length-value
 * records. Each value has a paired IsSet flag byte. Callers set a value through its setter, set
 * its flag to 1, then call SetTerminalParam. That method walks the fields in a fixed order and
 * appends one record per flagged field through TlvEncode. Array values live in fixed-size buffers
 * that the setters copy into, so the object can be filled piecemeal and encoded repeatedly.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;

public class EmvTerminalParam {

    /**
     * A flag counts only when it is exactly 1, in which case SetTerminalParam emits the matching
     * record; 0 or any other value leaves the field out. The same rule holds for every IsSet flag
     * below.
     */
    private byte IsSetTermType;
    private byte TermType;

    private byte IsSetTermCap;
    /**
     * Buffers are allocated at their encoded size. A buffer whose flag is set is encoded at this
     * full length even if fewer bytes were copied in, with zeros wherever nothing was written.
     */
    private byte TermCap[] = new byte[3];

    private byte IsSetAdditionalTermCap;
    private byte AdditionalTermCap[] = new byte[5];

    private byte IsSetTermCountryCode;
    private byte TermCountryCode[] = new byte[2];

    private byte IsSetTransCurrencyCode;
    private byte TransCurrencyCode[] = new byte[2];

    private byte IsSetTransCurrencyExp;
    private byte TransCurrencyExp;

    private byte IsSetIFDSerialNum;
    private byte IFDSerialNum[] = new byte[8];

    private byte IsSetMerchantName;
    /**
     * All 51 bytes are encoded, because the record length comes from the array length rather than
     * from how many bytes were copied in.
     */
    private byte MerchantName[] = new byte[51];

    private byte IsSetTransSeqCounter;
    private byte TransSeqCounter[] = new byte[3];

    private byte IsSetForceOnline;
    private byte bForceOnline;

    private byte IsSetRiskManagementData;
    /**
     * Written as the length byte of the 9F1D record; the content that follows it is the whole
     * 8-byte buffer.
     */
    private byte RiskManagementDataLen;
    private byte RiskManagementData[] = new byte[8];

    private byte IsSetAccountType;
    private byte AccountType;

    private byte IsSetMerchantCategoryCode;
    private byte MerchantCategoryCode[] = new byte[2];

    private byte IsSetMerchantID;
    private byte MerchantID[] = new byte[15];

    public void setIsSetTermType(byte isSetTermType) {
        IsSetTermType = isSetTermType;
    }

    public void setTermType(byte termType) {
        TermType = termType;
    }

    public void setIsSetTermCap(byte isSetTermCap) {
        IsSetTermCap = isSetTermCap;
    }

    public void setTermCap(byte[] termCap) {
        // Copies into the existing 3-byte buffer starting at index 0. A longer input throws
        // ArrayIndexOutOfBoundsException, and a shorter one overwrites only its own length and
        // keeps the buffer's other bytes. Every array setter here follows this pattern against its
        // own buffer size.
        System.arraycopy(termCap, 0, TermCap, 0, termCap.length);
    }

    public void setIsSetAdditionalTermCap(byte isSetAdditionalTermCap) {
        IsSetAdditionalTermCap = isSetAdditionalTermCap;
    }

    public void setAdditionalTermCap(byte[] additionalTermCap) {
        System.arraycopy(additionalTermCap, 0, AdditionalTermCap, 0, additionalTermCap.length);
    }

    public void setIsSetTermCountryCode(byte isSetTermCountryCode) {
        IsSetTermCountryCode = isSetTermCountryCode;
    }

    public void setTermCountryCode(byte[] termCountryCode) {
        System.arraycopy(termCountryCode, 0, TermCountryCode, 0, termCountryCode.length);
    }

    public void setIsSetTransCurrencyCode(byte isSetTransCurrencyCode) {
        IsSetTransCurrencyCode = isSetTransCurrencyCode;
    }

    public void setTransCurrencyCode(byte[] transCurrencyCode) {
        System.arraycopy(transCurrencyCode, 0, TransCurrencyCode, 0, transCurrencyCode.length);
    }

    public void setIsSetTransCurrencyExp(byte isSetTransCurrencyExp) {
        IsSetTransCurrencyExp = isSetTransCurrencyExp;
    }

    public void setTransCurrencyExp(byte transCurrencyExp) {
        TransCurrencyExp = transCurrencyExp;
    }

    public void setIsSetIFDSerialNum(byte isSetIFDSerialNum) {
        IsSetIFDSerialNum = isSetIFDSerialNum;
    }

    public void setIFDSerialNum(byte[] IFDSerialNum) {
        System.arraycopy(IFDSerialNum, 0, this.IFDSerialNum, 0, IFDSerialNum.length);
    }

    public void setIsSetMerchantName(byte isSetMerchantName) {
        IsSetMerchantName = isSetMerchantName;
    }

    public void setMerchantName(byte[] merchantName) {
        System.arraycopy(merchantName, 0, MerchantName, 0, merchantName.length);
    }

    public void setIsSetTransSeqCounter(byte isSetTransSeqCounter) {
        IsSetTransSeqCounter = isSetTransSeqCounter;
    }

    public void setTransSeqCounter(byte[] transSeqCounter) {
        System.arraycopy(transSeqCounter, 0, TransSeqCounter, 0, transSeqCounter.length);
    }

    public void setIsSetbForceOnline(byte isSetbForceOnline) {
        IsSetForceOnline = isSetbForceOnline;
    }

    public void setbForceOnline(byte bForceOnline) {
        this.bForceOnline = bForceOnline;
    }

    public void setIsSetRiskManagementData(byte isSetRiskManagementData) {
        IsSetRiskManagementData = isSetRiskManagementData;
    }

    public void setRiskManagementDataLen(byte riskManagementDataLen) {
        RiskManagementDataLen = riskManagementDataLen;
    }

    public void setRiskManagementData(byte[] riskManagementData) {
        System.arraycopy(riskManagementData, 0, RiskManagementData, 0, riskManagementData.length);
    }

    public void setIsSetAccountType(byte isSetAccountType) {
        IsSetAccountType = isSetAccountType;
    }

    public void setAccountType(byte accountType) {
        AccountType = accountType;
    }

    public void setIsSetMerchantCategoryCode(byte isSetMerchantCategoryCode) {
        IsSetMerchantCategoryCode = isSetMerchantCategoryCode;
    }

    public void setMerchantCategoryCode(byte[] merchantCategoryCode) {
        System.arraycopy(merchantCategoryCode, 0, MerchantCategoryCode, 0, merchantCategoryCode.length);
    }

    public void setIsSetMerchantID(byte isSetMerchantID) {
        IsSetMerchantID = isSetMerchantID;
    }

    public void setMerchantID(byte[] merchantID) {
        System.arraycopy(merchantID, 0, MerchantID, 0, merchantID.length);
    }

    /**
     * Appends records in the order the checks appear, 9F35 first and 9F16 last, and returns null
     * when no flag is 1.
     */
    public byte[] SetTerminalParam() {
        byte[] bRet = null;

        if (IsSetTermType == 1) {
            byte[] bTmp = new byte[1];

            bTmp[0] = TermType;

            // Terminal type starts the buffer by plain assignment, since nothing precedes it; each
            // later field is appended with Util.concat.
            bRet = TlvEncode(Util.StringToBytes("9f35"), (byte) 0x01, bTmp);
        }

        if (IsSetTermCap == 1) {
            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("9f33"), (byte) 0x03, TermCap));
        }

        if (IsSetAdditionalTermCap == 1) {
            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("9f40"), (byte) 0x05, AdditionalTermCap));
        }

        if (IsSetTermCountryCode == 1) {
            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("9f1a"), (byte) 0x02, TermCountryCode));
        }

        if (IsSetTransCurrencyCode == 1) {
            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("5f2a"), (byte) 0x02, TransCurrencyCode));
        }

        if (IsSetTransCurrencyExp == 1) {
            byte[] bTmp = new byte[1];

            bTmp[0] = TransCurrencyExp;

            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("5f36"), (byte) 0x01, bTmp));
        }

        if (IsSetIFDSerialNum == 1) {
            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("9f1e"), (byte) 0x08, IFDSerialNum));
        }

        if (IsSetMerchantName == 1) {
            // The length is cast from MerchantName.length, which is 51 (0x33), so the record is
            // the tag, 0x33, and then 51 bytes.
            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("9f4e"), (byte) MerchantName.length, MerchantName));
        }

        if (IsSetTransSeqCounter == 1) {
            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("9f41"), (byte) 0x03, TransSeqCounter));
        }

        if (IsSetForceOnline == 1) {
            byte[] bTmp = new byte[1];

            bTmp[0] = bForceOnline;

            // Force-online is written under the tag string "01", unlike the four-character tags
            // used for the other fields.
            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("01"), (byte) 0x01, bTmp));
        }

        if (IsSetRiskManagementData == 1) {
            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("9f1d"), RiskManagementDataLen, RiskManagementData));
        }

        if (IsSetAccountType == 1) {
            byte[] bTmp = new byte[1];

            bTmp[0] = AccountType;

            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("5f57"), (byte) 0x01, bTmp));
        }

        if (IsSetMerchantCategoryCode == 1) {

            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("9f15"), (byte) 0x02, MerchantCategoryCode));
        }

        if (IsSetMerchantID == 1) {

            // The length byte 15 matches the 15-byte MerchantID buffer, so the whole buffer is
            // sent.
            bRet = Util.concat(bRet, TlvEncode(Util.StringToBytes("9f16"), (byte) 15, MerchantID));
        }


        return bRet;
    }

    /**
     * Joins the tag bytes, one length byte and the content, without checking that byLength equals
     * bContext.length. Example: tag {0x9F, 0x35}, length 0x01 and content {0x22} give {0x9F, 0x35,
     * 0x01, 0x22}.
     */
    public byte[] TlvEncode(byte[] bTag, byte byLength, byte[] bContext) {
        byte[] bRet = null;

        bRet = Util.concat(bTag, new byte[]{byLength});
        bRet = Util.concat(bRet, bContext);

        return bRet;

    }
}
