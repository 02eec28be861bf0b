/*
 * Runs the Command stored in demoUtil on a BlueKeypos and turns the device reply into text in
 * result_string. Callers first set the keypos and the main and sub command labels. run_thread then
 * executes the command and maps failures to "Fail" texts. A success is formatted through
 * updateCommandResult, and a follow-up step keyed on mainCmdString can keep the random number,
 * copy EMV step replies into demoUtil, or replace the text with decoded prompt messages,
 * key-status bits or card presence. For EMV Step1 results 1 to 3, updateCommandResult also
 * publishes the result code through PMEngine.setAnswer.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

import com.welbera.api.util.Util;
import com.welbera.bluetooth.exception.CommException;
import com.welbera.keypos.BlueKeypos;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.MyCommandException;
import com.welbera.listener.SaleListener;

import java.io.UnsupportedEncodingException;
import java.util.List;

import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.DataParse;
import ru.elsatra.PMCore.PMEngine;

public class run_command {
    /**
     * Static, so every instance shares it. saveRandomNum overwrites its 16 bytes in place, so
     * get_randomNum hands out the same array each time.
     */
    private static byte[] randomNum = new byte[16];
    /**
     * Both labels start empty. They are compared by exact, case-sensitive equality with texts such
     * as "Get random" or "Step1", and any label that matches none gets only the generic Success
     * text.
     */
    private String mainCmdString = "";
    private String subCmdString = "";
    /**
     * Must be set before run_thread. If it is null, the NullPointerException from execute matches
     * none of the inner catches, so the outer catch prints it and the empty reply is returned.
     */
    private BlueKeypos keypos;

    /**
     * Written by run_thread. When a run throws before assigning it, it keeps the text from the
     * previous run.
     */
    public String result_string;

    public SaleListener saleListener;

    public void set_keypos(BlueKeypos val)
    {
        keypos = val;
    }
    public void set_mainCmdString(String val) {mainCmdString = val;}
    public void set_subCmdString(String val){ subCmdString = val;}
    public byte[] get_randomNum() {return randomNum;}

    /**
     * Executes the command held in demoUtil, sets result_string and returns the raw reply.
     * Exceptions are only printed, and the reply read so far is returned.
     */
    public byte[] run_thread(){
        // One-slot holder that starts with an empty array, so every return path yields a non-null
        // array even when execute throws.
        byte[][] recvData = new byte[1][0];
        try {

            String strDisplay = null;
            try {

                // Executes whatever Command demoUtil currently holds, passing 20 through to
                // execute.
                recvData[0] = keypos.execute(demoUtil.getCmd(), 20);
            } catch (ContinueException e) {
                // execute did not return here, so recvData[0] stays empty and the shown bytes come
                // only from the exception. This Fail text is overwritten below by the Success
                // branch that uses strDisplay.
                result_string = "Command Fail: 0x" + Util.BytesToString(e.getReceivedData());
                strDisplay = "";
                strDisplay += Util.BytesToString(e.getReceivedData()) + "\n";
            }catch (MyCommandException e) {
                result_string = "Command Fail: 0x" + Integer.toHexString(e.getErrorCode());
                // Returns the empty reply and skips all command-specific handling below.
                return recvData[0];
            } catch (CommException e) {
                e.printStackTrace();
                result_string = "Comm Fail: 0x" + Integer.toHexString(e.getErrorCode());
                return recvData[0];
            }
            // A command or link failure has returned above with its Fail text. Only the
            // ContinueException branch leaves strDisplay non-null; a success formats the reply
            // through updateCommandResult.
            if (strDisplay == null)
                result_string =  updateCommandResult(recvData[0]);
            else {
                strDisplay += Util.BytesToString(recvData[0]);
                result_string = "Success: " + strDisplay + "0x9000";
            }

            // A reply shorter than 16 bytes makes saveRandomNum throw. The outer catch then leaves
            // the Success text already set.
            if(mainCmdString.equals("Get random")){
                saveRandomNum(recvData[0]);
            }
            else if(mainCmdString.equals("Start EMV")){
                if(subCmdString.equals("Step1")){
                    // Keeps a copy of the whole Step1 reply in demoUtil, replacing any earlier
                    // one.
                    demoUtil.icTransStep1Data = new byte[recvData[0].length];
                    System.arraycopy(recvData[0],0, demoUtil.icTransStep1Data,0,recvData[0].length);
                }
                else if(subCmdString.equals("Step2")) {
                    demoUtil.icTransStep2Data = new byte[recvData[0].length];
                    System.arraycopy(recvData[0],0, demoUtil.icTransStep2Data,0,recvData[0].length);
                }
            }
            else if(mainCmdString.equals("Set Phone Type")){
                // nothing to parse for this command
            }
            else if(mainCmdString.equals("Get Prompt Message")){
                // On success, the decoded messages replace the generic text from
                // updateCommandResult.
                String content = "Success:";
                try {
                    // The reply is a run of type(1) len(1) data(len) records; for example, 01 02
                    // 41 42 gives type 1 with two message bytes. The length byte is unsigned, so
                    // 0x80 means 128 bytes.
                    int index = 0;//index of recvData
                    // A record whose type byte is the last byte, or whose length runs past the
                    // end, throws. The catch below then replaces everything with "parse data
                    // fail".
                    for(;index < recvData[0].length;){
                        byte type = recvData[0][index++];
                        int len = recvData[0][index++] & 0xFF;
                        byte[] messageData = new byte[len];
                        System.arraycopy(recvData[0],index,messageData,0,len);
                        index += len;
                        try {
                            // The type is printed as a signed decimal, so type 0x81 shows as -127.
                            // If the GB2312 charset is missing, the fallback line is added and the
                            // loop goes on.
                            content += "\n" + type + ":" + new String(messageData,"GB2312");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            content += "\nindex(" + type +"):" + "unknown message, please set first\n";
                        }
                    }
                    result_string = content;
                } catch (Exception e){
                    e.printStackTrace();
                    result_string = "parse data fail";
                }
            }
            else if(mainCmdString.equals("Get Key Status")){
                // Bits 7 down to 2 of the first byte each report one key, and the low two bits are
                // ignored. For example, 0xA4 reads as default TMK1 loaded, default TMK2 not,
                // actual TMK1 loaded, actual TMK2 not, Track Key not, PIN Key loaded. An empty
                // reply throws after this line, leaving result_string empty.
                result_string = "";
                if ((recvData[0][0] & 0x80) == 0x80)
                    result_string += "default TMK1 loaded\n";
                else
                    result_string += "default TMK1 not load\n";

                if ((recvData[0][0] & 0x40) == 0x40)
                    result_string += "default TMK2 loaded\n";
                else
                    result_string += "default TMK2 not load\n";

                if ((recvData[0][0] & 0x20) == 0x20)
                    result_string += "actual TMK1 loaded\n";
                else {
                    result_string += "actual TMK1 not load\n";
                }

                if ((recvData[0][0] & 0x10) == 0x10)
                    result_string += "actual TMK2 loaded\n";
                else {
                    result_string += "actual TMK2 not load\n";
                }

                if ((recvData[0][0] & 0x08) == 0x08)
                    result_string += "Track Key loaded\n";
                else
                    result_string += "Track Key not load\n";

                if ((recvData[0][0] & 0x04) == 0x04)
                    result_string += "PIN Key loaded\n";
                else
                    result_string += "PIN Key not load\n";
            }else if(mainCmdString.equals("Check IC Status")){
                // Only 0 and 1 are known states. An empty reply throws here, and the outer catch
                // keeps the earlier result_string.
                if (recvData[0][0] == 0)
                    result_string = "is card in:false";
                else if (recvData[0][0] == 1)
                    result_string = "is card in:true";
                else
                    result_string = "wrong status";
            }
        } catch (Exception e) {
            // Catches failures from short replies and from updateCommandResult. result_string
            // keeps whatever was last assigned, and the reply is still returned.
            e.printStackTrace();
        }
        // The raw reply is returned whether or not it could be parsed.
        return recvData[0];
    }

    /**
     * Builds the success text by picking a parser from mainCmdString and subCmdString. Parsers
     * that read past the reply throw, and run_thread catches this and keeps its earlier
     * result_string.
     */
    public String updateCommandResult(byte[] recvData) {
        String strDisplay = "";
        strDisplay += "Success\n";
        if (recvData != null)
            strDisplay += "recvData:" + Util.BytesToString(recvData) + "\n";
        if(mainCmdString.equals("Get random")){
            // Repeats the bytes already shown on the recvData line.
            strDisplay += "random data:" + Util.BytesToString(recvData) ;
        }
        else if(mainCmdString.equals("Start EMV")){
            if(subCmdString.equals("Step1")){
                // The first byte chooses the layout. 0 is parsed as magnetic-card data and returns
                // early, 1 and 2 go on to the EMV result below, and any other value stops.
                byte cardType = recvData[0];
                if(cardType == 0){
                    strDisplay += "is magcard\n";
                    byte[] serviceCode = new byte[3];
                    System.arraycopy(recvData,1,serviceCode,0,3 );//service code
                    strDisplay += "service code = " + new String(serviceCode) + "\n";
                    int index = 0;//index of recvData
                    // Each length byte is made unsigned, so 0xC8 reads as -56 and becomes 200.
                    int len1 = (recvData[4]);
                    if (len1 < 0)
                        len1 += 256;
                    int len2 = (recvData[5]);
                    if (len2 < 0)
                        len2 += 256;
                    int len3 = (recvData[6]);
                    if (len3 < 0)
                        len3 += 256;
                    index += 7;//cardType(1) + ServiceCode(3) + len1(1) + len2(1) + len3 (1)
                    // ~0x7f is -128, so the test holds only when bit 7 and every higher bit are
                    // set, as with a negative byte such as (byte)0x80 widened to int.
                    if ((TransData.encryptedMode & ~0x7f) == -128)// encrypted track data
                    {
                        //The length of the encrypted data is an integral multiple of 8
                        int encryLen = (len1 + len2 + len3 + 7) / 8 * 8;
                        // For track lengths 10, 20 and 0 this gives (30+7)/8*8 = 32 bytes.
                        byte[] encryTrackData = new byte[encryLen];
                        System.arraycopy(recvData, index, encryTrackData, 0, encryLen);
                        index += encryLen;
                        strDisplay += "encrypted track data:" + Util.BytesToString(encryTrackData) + "\n";
                    } else {
                        if (len1 != 0) {//track1  has data
                            // Out-of-range lengths stop parsing and return the text built so far
                            // with a note.
                            if (index + len1 > recvData.length) {  //index error
                                strDisplay += "data out of range\n";
                                return strDisplay;
                            }
                            byte[] track1Data = new byte[len1];
                            System.arraycopy(recvData, index, track1Data, 0, len1);
                            index += len1;
                            strDisplay += "track1:" + new String(track1Data) + "\n";
                        }
                        if (len2 != 0) {//track2  has data
                            if (index + len2 > recvData.length) {  //index error
                                strDisplay += "data out of range\n";
                                return strDisplay;
                            }
                            byte[] track2Data = new byte[len2];
                            System.arraycopy(recvData, index, track2Data, 0, len2);
                            index += len2;
                            strDisplay += "track2:" + new String(track2Data) + "\n";
                        }
                        if (len3 != 0) {//track3  has data
                            if (index + len3 > recvData.length) {  //index error
                                strDisplay += "data out of range\n";
                                return strDisplay;
                            }
                            byte[] track3Data = new byte[len3];
                            System.arraycopy(recvData, index, track3Data, 0, len3);
                            index += len3;
                            strDisplay += "track3:" + new String(track3Data) + "\n";
                        }
                    }
                    // After the tracks come a one-byte name length with the name, then a one-byte
                    // card-number length with the number. Both lengths are read as unsigned.
                    int lastNameLen = recvData[index++];
                    if (lastNameLen < 0)
                        lastNameLen += 256;
                    if (lastNameLen != 0) {  //last name has data
                        if (index + lastNameLen > recvData.length) {  //index error
                            strDisplay += "data out of range\n";
                            return strDisplay;
                        }
                        byte[] lastNameData = new byte[lastNameLen];
                        System.arraycopy(recvData, index, lastNameData, 0, lastNameLen);
                        index += lastNameLen;
                        strDisplay += "owner's name:" + new String(lastNameData) + "\n";
                    }
                    int cardNoLen = recvData[index++];
                    if (cardNoLen < 0)
                        cardNoLen += 256;
                    if (cardNoLen != 0) {  //cardNo has data
                        if (index + cardNoLen > recvData.length) {  //index error
                            strDisplay += "data out of range\n";
                            return strDisplay;
                        }
                        byte[] cardNo = new byte[cardNoLen];
                        System.arraycopy(recvData, index, cardNo, 0, cardNoLen);
                        // The card number is the last field, so index is not advanced.
                        strDisplay += "card number:" + new String(cardNo) + "\n";
                    }
                    return strDisplay;
                }
                else if(cardType == 1){
                    strDisplay += "is contact ic card\n";
                } else if(cardType == 2){
                    strDisplay += "is contactless ic card\n";
                } else {
                    strDisplay += "unknown card type\n";
                    return strDisplay;
                }
                // The second byte is the transaction result. 2, 1 and 3 are known, and any other
                // value stops before the answer is published.
                byte result = recvData[1];
                if(result == 2)
                    strDisplay += "online request\n";
                else if(result == 1){
                    strDisplay += "transaction refuse\n";
                }
                else if(result == 3){
                    strDisplay += "request ofline visa (approve)\n";
                }
                else {
                    strDisplay += "unknown transaction result";
                    return strDisplay;
                }

                // This is reached only for card types 1 or 2 with results 1 to 3. The array is a
                // zero byte followed by the result, and substring(2) drops the first two
                // characters of PMEngine.bytesToHex's output before setAnswer.
                byte[] trans = new byte[2];
                trans[1] = result;
                PMEngine.setAnswer(PMEngine.bytesToHex(trans).substring(2));

                // The data length is built by Util.getInteger from the bytes at offsets 2 and 3,
                // since arguments are evaluated left to right. The IC data starts at offset 4.
                int index = 2;//index of recvData
                int len = Util.getInteger(recvData[index++],recvData[index++]);
                // Bit 6 of encryptedMode selects encrypted IC data. Its length is rounded up to a
                // multiple of 8, so 13 becomes 16.
                if ((TransData.encryptedMode & 0x40) == 0x40) {// encrypted ic data
                    //The length of the encrypted data is an integral multiple of 8
                    int encryLen = (len + 7) / 8 * 8;
                    byte[] encryICData = Util.subbytes(recvData,index, encryLen);
                    strDisplay += "encrypted ic data:" + Util.BytesToString(encryICData);
                }
                else {
                    // Plain IC data is turned into a hex string and split into TLV entries, and
                    // each entry is printed as tag and value.
                    List<Tlv> tlvList = TlvUtils.builderTlvList(Util.BytesToString(Util.subbytes(recvData, index, len)));
                    for (Tlv tlv : tlvList) {
                        strDisplay += "tag = " + tlv.getTag() + " ";
                        strDisplay += "value = " + tlv.getValue()  + "\n";
                    }

                }
            }
            else if(subCmdString.equals("Step2")){
                // The Step2 reply has no leading card-type or result byte. Its length sits at
                // offsets 0 and 1 and its data starts at offset 2.
                int index = 0;//index of recvData
                int len = Util.getInteger(recvData[index++],recvData[index++]);
                if ((TransData.encryptedMode & 0x40) == 0x40) {// encrypted ic data
                    //The length of the encrypted data is an integral multiple of 8
                    int encryLen = (len + 7) / 8 * 8;
                    byte[] encryICData = Util.subbytes(recvData,index, encryLen);
                    strDisplay += "encrypted ic data:" + Util.BytesToString(encryICData) ;
                }
                else {
                    List<Tlv> tlvList = TlvUtils.builderTlvList(Util.BytesToString( Util.subbytes(recvData,index,  len)));
                    for (Tlv tlv : tlvList) {
                        strDisplay += "tag = " + tlv.getTag() + " ";
                        strDisplay += "value = " + tlv.getValue() + "\n";
                    }
                }
            }
            else if(subCmdString.equals("Step3")){
                // In Step3, 0 means approve and 1 means refuse, and any other value stops. The
                // length follows at offsets 1 and 2, and the data starts at offset 3.
                byte result = recvData[0];
                if(result == 0){
                    strDisplay += "transaction approve\n";
                } else if(result == 1){
                    strDisplay += "transaction refuse";
                } else {
                    strDisplay += "unknown transaction result";
                    return strDisplay;
                }

                int index = 1;//index of recvData
                int len = Util.getInteger(recvData[index++],recvData[index++]);
                if ((TransData.encryptedMode & 0x40) == 0x40) {// encrypted ic data
                    //The length of the encrypted data is an integral multiple of 8
                    int encryLen = (len + 7) / 8 * 8;
                    byte[] encryICData = Util.subbytes(recvData,index, encryLen);
                    strDisplay += "encrypted ic data:" + Util.BytesToString(encryICData) ;
                }
                else {
                    List<Tlv> tlvList = TlvUtils.builderTlvList(Util.BytesToString( Util.subbytes(recvData,index, len)));
                    for (Tlv tlv : tlvList) {
                        strDisplay += "tag = " + tlv.getTag() + " ";
                        strDisplay += "value = " + tlv.getValue() + "\n";
                    }
                }
            }
        }
        else if(mainCmdString.equals("Get Pin")){
            // Encrypted PIN data is shown as hex, plain PIN data as text in the platform default
            // charset. Other subcommands add nothing.
            if(subCmdString.equals("Encrypted"))
                strDisplay += "encrypted pin data:" + Util.BytesToString(recvData);
            else if(subCmdString.equals("Not Encrypt"))
                strDisplay += "pin data:" + new String(recvData);
        }
        else if(mainCmdString.equals("Get Device Name")){
            // Decodes with the platform default charset.
            strDisplay += "device name:" + new String(recvData);
        }
        else if(mainCmdString.equals("Get Device Firmware Version")){
            strDisplay += "device firmware version:" + new String(recvData);
        }
        else if(mainCmdString.equals("Get Device SN")){
            strDisplay += "device sn:" + new String(recvData);
        }
        else if(mainCmdString.equals("Get Safe Code")){
            strDisplay += "encrypted safe code:" + Util.BytesToString(recvData);
        }
        else if(mainCmdString.equals("Get Card Info")){
            // Card-info parsing is delegated to DataParse.parseCardData.
            strDisplay += DataParse.parseCardData(recvData);
        }
        return strDisplay;
    }
    /**
     * Copies the first 16 bytes of the reply into the shared randomNum. Extra bytes are ignored,
     * and a shorter reply makes arraycopy throw.
     */
    public void saveRandomNum(byte[] recvData){
        if(randomNum != null){
            System.arraycopy(recvData, 0, randomNum, 0 , 16);
        }
    }
}
