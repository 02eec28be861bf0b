/*
 * Builds reader commands from a command name and a sub-command number, and hands each one to
 * demoUtil.updateCmd. set_command stores the number in a field and then calls initCmd. initCmd
 * matches the name against fixed strings and passes that field to one builder per command group,
 * so the number must be stored before dispatch. The card-reading and EMV builders also write the
 * shared static TransData.encryptedMode, which DataParse later reads to decode the reply. In most
 * builders an unmatched sub-command number sends nothing.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK;

import android.widget.ListView;

import com.welbera.api.util.Util;
import com.welbera.keypos.Apdu;
import com.welbera.main_sdk.TranStep1;
import com.welbera.main_sdk.GetPin;
import com.welbera.keypos.PowerOff;
import com.welbera.keypos.PowerOn;
import com.welbera.main_sdk.SetAppParameters;
import com.welbera.keypos.UpdateKey;
import com.welbera.pojo.AID;
import com.welbera.pojo.PublicKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.Const;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.ThreeDes;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.TransData;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.demoUtil;
import ru.elsatra.PMCore.Logger;
import ru.elsatra.PMCore.PMEngine;

public class ChooseSubcommand
{
    private ListView listView;
    private String cmdString = null;
    /**
     * Sub-command number read by initCmd; -1 until set_command stores a value.
     */
    private int subCmdID = -1;


    /**
     * Row of Const.arr_cmd last matched by getData; static, so it is shared by all instances and
     * kept between calls.
     */
    private static String[] subcmd;

    /**
     * Returns the entries after index 0 of the Const.arr_cmd row whose first element equals
     * smdString. Null input gives null, and an empty list comes back when no row has ever matched.
     * Because subcmd is never cleared, a name that matches no row returns the entries of an
     * earlier match.
     */
    private List<String> getData(String smdString)
    {
        if (smdString == null)
        {
            Logger.Companion.i("", "smdString = null");
            return null;
        }

        List<String> list = new ArrayList<>();
        // The loop does not stop at a match, so when several rows share a name the last one wins.
        for (int i = 0; i < Const.arr_cmd.length; i++)
        {
            if (smdString.equals(Const.arr_cmd[i][0]))
            {
                subcmd = Const.arr_cmd[i];
            }
        }
        if (subcmd != null)
        {
            for (int i = 1; i < subcmd.length; i++)
            {
                list.add(subcmd[i]);
            }
        }

        return list;
    }

    /**
     * Prepares several buffers from one fixed 16-byte key and sends the one the sub-command picks,
     * with a key-type byte and an encryption mode chosen per case.
     */
    private void initSubCmdUpdateKey(int subCmdID)
    {
        byte keyAndCheckData[] = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        byte checkValue[] = {
            (byte) 0x11, (byte) 0x11, (byte) 0x11, (byte) 0x11,
            (byte) 0x11, (byte) 0x11, (byte) 0x11, (byte) 0x11};
        byte zero[] = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        // 24 bytes: the 16-byte key followed by the 8-byte check value; cases 1-3, 8 and 9 send
        // this buffer.
        byte keyAndCheck[] = new byte[24];
        System.arraycopy(keyAndCheckData, 0, keyAndCheck, 0, 16);
        System.arraycopy(checkValue, 0, keyAndCheck, 16, 8);

        // 28 bytes: encrypted key (16), check value (8) and the first 4 bytes of the encrypted
        // zero block; cases 5-7 send this buffer.
        byte keyAndCheckData20[] = new byte[28];
        // The key is encrypted with itself as the key, and the 8-byte zero block under the same
        // key. The copies below take 16 bytes of the first result and 4 of the second, so
        // encryptMode must return at least that many.
        byte resultEncKey[] = ThreeDes.encryptMode(keyAndCheckData, keyAndCheckData);
        byte resultEncData[] = ThreeDes.encryptMode(keyAndCheckData, zero);

        System.arraycopy(resultEncKey, 0, keyAndCheckData20, 0, 16);
        System.arraycopy(checkValue, 0, keyAndCheckData20, 16, 8);
        System.arraycopy(resultEncData, 0, keyAndCheckData20, 24, 4);//add data20

        // 20 bytes: the encrypted key (16) plus those same 4 bytes; only case 4 sends this buffer.
        byte keyWithCheckItem[] = new byte[20];
        System.arraycopy(resultEncKey, 0, keyWithCheckItem, 0, 16);
        System.arraycopy(resultEncData, 0, keyWithCheckItem, 16, 4);

        // Case 0 sends the raw 16-byte key with mode NONE; any number outside 0-13 sends nothing.
        switch (subCmdID)
        {
            case 0://plain text
                demoUtil.updateCmd(new UpdateKey((byte) 0xF0, Util.EncryptedMode.NONE, keyAndCheckData));
                break;
            case 1://complete data none mackey
                demoUtil.updateCmd(new UpdateKey((byte) 0xF1, Util.EncryptedMode.ECB, keyAndCheck));
                break;
            case 2://only pin
                demoUtil.updateCmd(new UpdateKey((byte) 0xF3, Util.EncryptedMode.ECB, keyAndCheck));
                break;
            case 3: //only track
                demoUtil.updateCmd(new UpdateKey((byte) 0xF4, Util.EncryptedMode.ECB, keyAndCheck));
                break;
            case 4://complete data unecrypted
                demoUtil.updateCmd(new UpdateKey((byte) 0x00, Util.EncryptedMode.NONE, keyWithCheckItem));
                break;
            case 5://complete data
                demoUtil.updateCmd(new UpdateKey((byte) 0x01, Util.EncryptedMode.ECB, keyAndCheckData20));
                break;
            case 6://winner pin
                // (0 + 3) and (0 + 4) are simply the key-type bytes 3 and 4.
                demoUtil.updateCmd(new UpdateKey((byte) (0 + 3), Util.EncryptedMode.ECB, keyAndCheckData20));
                break;
            case 7://winner track
                demoUtil.updateCmd(new UpdateKey((byte) (0 + 4), Util.EncryptedMode.ECB, keyAndCheckData20));
                break;
            case 8://entry dukpt
                demoUtil.updateCmd(new UpdateKey((byte) 0xF5, Util.EncryptedMode.ECB, keyAndCheck));
                break;
            case 9://entry emv dukpt
                demoUtil.updateCmd(new UpdateKey((byte) 0xF6, Util.EncryptedMode.ECB, keyAndCheck));
                break;
            case 10://download taks pin dek key
                System.arraycopy(new byte[]{}, 0, keyAndCheck, 0, 16);
                demoUtil.updateCmd(new UpdateKey((byte) (5), Util.EncryptedMode.ECB, keyAndCheck));
                break;
            case 11://download taks track dek key
                System.arraycopy(new byte[]{}, 0, keyAndCheck, 0, 16);
                demoUtil.updateCmd(new UpdateKey((byte) (6), Util.EncryptedMode.ECB, keyAndCheck));
                break;
            case 12://download taks emvpin dek key
                System.arraycopy(new byte[]{}, 0, keyAndCheck, 0, 16);
                demoUtil.updateCmd(new UpdateKey((byte) (7), Util.EncryptedMode.ECB, keyAndCheck));
                break;
            case 13://download taks emvdata dek key
                System.arraycopy(new byte[]{}, 0, keyAndCheck, 0, 16);
                demoUtil.updateCmd(new UpdateKey((byte) (8), Util.EncryptedMode.ECB, keyAndCheck));
                break;
            default:
                break;
        }
    }

    /**
     * Sends GetPin with mode byte 0 for sub-command 0 or 0x10 for sub-command 1; other numbers
     * send nothing.
     */
    private void initSubCmdGetPin(int subCmdID)
    {
        switch (subCmdID)
        {
            case 0://dukpt plaintext pin
                demoUtil.updateCmd(new GetPin((byte) 0));
                break;
            case 1://winner plaintext pin
                demoUtil.updateCmd(new GetPin((byte) (0 + 0x10)));
        }
    }

    /**
     * Sets the shared encryptedMode bit mask first, then sends step 0, 1 or 2 of TranStep1 with
     * that mask.
     */
    private void initSubCmdDebitForPurchase(int subCmdID, long amount, String emvData, boolean approved)
    {
        TransData.encryptedMode = 0;
        TransData.encryptedMode |= 0x01;
        TransData.encryptedMode |= 0x02;

        // Bit 0x04 is added only when PMEngine reports that online PIN is on.
        if (PMEngine.getOnlinePIN())
        {
            TransData.encryptedMode |= 0x04;
        }
        // OR-ing 0xffffff80 sets bit 7 and every higher bit, so the int turns negative. Together
        // with 0x01, 0x02 and 0x40 the mask becomes 0xffffffc3, or 0xffffffc7 with online PIN.
        // DataParse detects this through (mode & ~0x7f) == -128.
        TransData.encryptedMode |= 0xffffff80;//track and pin encrypted

        TransData.encryptedMode |= 0x40;//track and pin hex string
        switch (subCmdID)
        {
            case 0://magcard
                String temp = null;
                temp = Long.toString(amount);
                String tempStr = "";
                // left-pad the amount with zeros to 12 digits
                for (int i = temp.length(); i < 12; i++)
                {
                    tempStr = tempStr + "0";
                }
                tempStr += temp;
                temp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                // Dropping the first two digits leaves the 12-digit yyMMddHHmmss form.
                temp = temp.substring(2);
                // Payload: "10", then the amount left-padded with zeros to 12 digits (1500 gives
                // 000000001500), the 12-digit timestamp and "00", 28 characters in all. An amount
                // longer than 12 digits is not cut.
                tempStr = "10" + tempStr + temp + "00";

                demoUtil.updateCmd(new TranStep1(TransData.encryptedMode, (byte) 0, Util.StringToBytes(tempStr)));
                break;
            case 1://3 1 no parameters

                // Step 1 carries no payload.
                demoUtil.updateCmd(new TranStep1(TransData.encryptedMode, (byte) 1, null));

                break;
            case 2: //3 2 exec emvTransactionProcess

                // Step 2 is sent only after demoUtil holds both earlier step results; otherwise it
                // only logs.
                if (demoUtil.icTransStep1Data == null || demoUtil.icTransStep2Data == null)
                {
                    Logger.Companion.i("", "do step1 and step2 first");
                }
                else
                {
                    // A caller-supplied hex string gets a "00" prefix. When it is null or empty,
                    // one of two fixed strings is used instead, chosen by approved.
                    if (emvData != null && !(emvData.equals("")))
                    {
                        emvData = "00" + emvData;
                    }
                    else
                    {
                        if (approved)
                        {
                            emvData = "00" + "8a023030";
                        }
                        else
                        {
                            emvData = "00" + "8a025a33";
                        }
                    }
                    //3 2 55 data: contrans(1)+55data+tsi(2)
                    //55data:icTransStep1Data(TLV)+icTransStep2Data(TLV)
                    Logger.Companion.d("emvData_lower", emvData);
                    demoUtil.updateCmd(new TranStep1(TransData.encryptedMode, (byte) 2, Util.StringToBytes(emvData)));
                }
                break;
        }
    }

    /**
     * Sends power-on, an APDU exchange or power-off for sub-commands 0, 1 and 2; other numbers
     * send nothing.
     */
    private void initSubCmdAPDU(int subCmdID)
    {
        switch (subCmdID)
        {
            case 0://power on
                demoUtil.updateCmd(new PowerOn());
                break;
            case 1://apdu exchange
                byte[] data = Util.StringToBytes("");
                demoUtil.updateCmd(new Apdu(data));
                break;
            case 2://power off
                demoUtil.updateCmd(new PowerOff());
                break;
        }
    }

    /**
     * Sets encryptedMode from the sub-command, then sends TranStep1 step 0 with a date payload.
     * Unlike the other builders, it sends for every sub-command number.
     */
    private void initSubCmdGetCardInfo(int subCmdID)
    {
        String temp = null;
        String date = null;
        temp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        date = temp.substring(2);

        // 12 timestamp digits plus six zeros make an 18-character payload.
        date += "000000";
        TransData.encryptedMode = 0;
        TransData.encryptedMode |= 0x01;  //magcard istrack encrypted

        // Bit 0x01 is always set. Case 0 adds the 0xffffff80 encrypted marker, case 2 adds it and
        // the hex-string bit 0x40, and case 3 adds only 0x40. Case 1 and any other number leave
        // the mask at 0x01.
        switch (subCmdID)
        {
            case 0://plaintext pan sn
                TransData.encryptedMode |= 0xffffff80;
                break;
            case 1:
                break;
            case 2://encrypted function not open yet
                TransData.encryptedMode |= 0xffffff80;  //magcard istrack encrypted
                TransData.encryptedMode |= 0x40;  //is hex string
                break;
            case 3://encrypted function not open yet
                TransData.encryptedMode |= 0x40;  //is hex string
                break;
            default:
                break;
        }

        //normal without ic------------------------------------
        demoUtil.updateCmd(new TranStep1(TransData.encryptedMode, (byte) 0, Util.StringToBytes(date)));
    }

    /**
     * Sends SetAppParameters with group byte 0x00 and action byte 0x11 (add), 0x21 (delete) or
     * 0x22 (clear, no payload). The public-key method uses the same action bytes with group 0x01.
     */
    private void initSubCmdAIDOperation(int subCmdID)
    {
        AID aid = new AID();
        switch (subCmdID)
        {
            case 0://add aid
                //All the following variables operated on "aid" should not be null, except for "padding".
                //All parameters that accept hex strings cannot be incorrectly formatted.
                aid.setAID("");//AID
                aid.setSelFlag((byte) 0x00);//SelFlag
                aid.setDefaultDDOL("");//Default DDOL
                aid.setTerminalType((byte) 0x16);//terminalType
                aid.setTerminalCapability("");//terminal capability
                aid.setAdditionalTerminalCapability("");//additional terminal capability
                aid.setTerminalAIDVersion("0020");// Terminal AID Version
                aid.setThreshold("");//threshold
                aid.setTargetPer("");//target per
                aid.setMaxTargetPer("");//max target per
                aid.setTACDENIAL("0000000000");//TAC denial
                aid.setTACONLINE("0000000000");//TAC online
                aid.setTACDEF("0000000000");//TAC default


                // toAddAnAIDData returns null when a field cannot be formatted; the error message
                // is then logged and no command is sent.
                byte[] aidData = aid.toAddAnAIDData();

                if (aidData == null)
                    Logger.Companion.e("", "format aid data fail:" + aid.getErrorMessage());
                else
                    demoUtil.updateCmd(new SetAppParameters((byte) 0x00, (byte) 0x11, aidData));
                break;
            case 1://del aid
                aid.setAID("");//AID
                aidData = aid.toDeleteAnAIDData();

                if (aidData == null)
                    Logger.Companion.e("", "format aid data fail:" + aid.getErrorMessage());
                else
                {
                    demoUtil.updateCmd(new SetAppParameters((byte) 0x00, (byte) 0x21, aidData));
                }
                break;
            case 2://clear aid
                demoUtil.updateCmd(new SetAppParameters((byte) 0x00, (byte) 0x22, null));
                break;
            default:
                break;
        }
    }

    /**
     * Follows the same add, delete and clear pattern as the AID method, for a key at index 0x08
     * with exponent "03".
     */
    private void initSubCmdPublicKeyOperation(int subCmdID)
    {
        PublicKey publicKey = new PublicKey();
        switch (subCmdID)
        {
            case 0://add pk
                //All the following variables operated on "publicKey" should not be null.
                //All parameters that accept hex strings cannot be incorrectly formatted.
                publicKey.setRID("");//RID
                publicKey.setPublicKeyIndex((byte) 0x08);//publickey index
                publicKey.setPublicKeyModulus("");//publickey modulus
                publicKey.setPublicKeyExponent("03");//publickey exponent
                publicKey.setHash("");//hash
                // A null result is logged with the formatter's error message, and nothing is sent.
                byte[] publicKeyData = publicKey.toAddAPublicKeyData();
                if (publicKeyData == null)
                    Logger.Companion.e("", "format public key data fail:" + publicKey.getErrorMessage());
                else
                    demoUtil.updateCmd(new SetAppParameters((byte) 0x01, (byte) 0x11, publicKeyData));//update a public key
                break;
            case 1://del pk
                publicKey.setRID("");//RID
                publicKey.setPublicKeyIndex((byte) 0x08);//publickey index
                publicKeyData = publicKey.toDeleteAPublicKeyData();
                if (publicKeyData == null)
                    Logger.Companion.e("", "format public key data fail:" + publicKey.getErrorMessage());
                else
                    demoUtil.updateCmd(new SetAppParameters((byte) 0x01, (byte) 0x21, publicKeyData));//del a public key
                break;
            case 2://clear pk
                demoUtil.updateCmd(new SetAppParameters((byte) 0x01, (byte) 0x22, null));//clear public key
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on an exact, case-sensitive match of the name; an unknown name does nothing and a
     * null name throws NullPointerException. Only "Start EMV" uses amount, emvData and approved.
     */
    private void initCmd(String cmdString, long amount, String emvData, boolean approved)
    {
        if (cmdString.equals("Update Key"))
        {
            initSubCmdUpdateKey(subCmdID);
        }
        else if (cmdString.equals("Start EMV"))
        {
            initSubCmdDebitForPurchase(subCmdID, amount, emvData, approved);
        }
        else if (cmdString.equals("Get Pin"))
        {
            initSubCmdGetPin(subCmdID);
        }
        else if (cmdString.equals("APDU Operation"))
        {
            initSubCmdAPDU(subCmdID);
        }
        else if (cmdString.equals("Get Card Info"))
        {
            initSubCmdGetCardInfo(subCmdID);
        }
        else if (cmdString.equals("AID Operation"))
        {
            initSubCmdAIDOperation(subCmdID);
        }
        else if (cmdString.equals("PublicKey Operation"))
        {
            initSubCmdPublicKeyOperation(subCmdID);
        }
    }

    /**
     * Stores subCmdID before calling initCmd so the builder reads the new number rather than the
     * previous one.
     */
    public void set_command(int subCmdID, String cmdString, long amount, String emvData, boolean approved)
    {
        this.subCmdID = subCmdID;
        initCmd(cmdString, amount, emvData, approved);

    }

}
