/*
 * Drives a Bluetooth PIN pad through the Welbera keypos SDK: it connects, authenticates, reads the
 * serial number, starts card transactions and relays raw APDUs sent over a websocket. Each device
 * command is staged through CC, csc or demoUtil and then executed by rc.run_thread().
 * rc.result_string and the returned bytes describe only the last run, so staging and running must
 * stay together as one sequence per command. Connecting follows a fixed order: open the link,
 * fetch a random number, authenticate with it, then read the serial. A transaction runs Step1 and
 * Step2 in StartTransaction, and for EMV cards transactionResult sends Step3.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.example.epaypos600demo.FTStrUtil;
import com.welbera.keypos.BlueKeypos;

import io.reactivex.Flowable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.codec.DecoderException;

import ru.elsatra.PMCore.Devices.BaseBluetoothDevice;
import ru.elsatra.PMCore.Devices.Readers.CardTypes;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.ChooseCommand;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.ChooseSubcommand;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.CustomAPDU;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.SwitchSubstring;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.demoUtil;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.run_command;
import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Logger;
import ru.elsatra.PMCore.PMEngine;

public class WelberaReader_Generic extends BaseBluetoothDevice {

    /**
     * Shared SDK instance taken from PMEngine; the constructor also hands it to rc, so both use
     * the same connection.
     */
    public BlueKeypos keypos;
    /**
     * Last random number read by GetRandom. ex_auth sends it to the device, so it must be
     * refreshed before each authentication attempt.
     */
    private byte[] random = null;
    private final String TAG = "WelberaReader";
    public String ReaderSerial;
    /**
     * Listener for reader events. In the transaction paths most error messages are raised only
     * when this is set, while the connection paths call onErrorOccured regardless.
     */
    public WelberaReaderEvents Events;
    private CardTypes cardType = null;
    /**
     * Together with csc and rc, these hold the staged command and its last result, so this object
     * is not meant for overlapping commands from several threads.
     */
    private ChooseCommand CC = new ChooseCommand();
    private ChooseSubcommand csc = new ChooseSubcommand();
    private run_command rc = new run_command();
    /**
     * Amount of the current transaction, set in StartTransaction (or fixed at 10 in GetCardTest)
     * and reused for Step3 in transactionResult.
     */
    private long transac_amount;

    public byte[] get_randomnum() {
        return random;
    }

    /**
     * Needs PMEngine to already hold a keypos instance, because rc is bound to it here.
     */
    public WelberaReader_Generic(BluetoothDevice device){
        super(device);
        keypos = PMEngine.get_keypos();
        rc.set_keypos(keypos);
    }

    public static String bytesToHex(byte[] bytes) {
       return PMEngine.bytesToHex(bytes);
    }

    public static byte[] hexStringToByteArray(String data) throws DecoderException {
        return PMEngine.hexStringToByteArray(data);
    }

    /**
     * Returns the SDK's connect result. Callers in this class ignore it and judge success by
     * GetRandom instead.
     */
    protected boolean ConnectBluetoothDevice(String mac_address) {
        return keypos.connectDevice(mac_address);
    }

    protected boolean ConnectBluetoothDevice_test(String mac_address) {
        return keypos.connectDevice(mac_address);
    }

    /**
     * Runs the full connect sequence on a new thread, so the method returns at once. The outcome
     * is reported only through onErrorOccured or Events.ReaderReady.
     */
    public void Connect() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectBluetoothDevice(device.getAddress());

                // A failed random read is taken to mean the link is not usable.
                if (!GetRandom()) {
                    onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth. ");
                } else {
                    // ExternalAuth reports its own failure, so this path only stops.
                    if (!ExternalAuth()) {
                        return;
                    }
                    GetSerial();
                }
            }
        });
        th.start();
    }

    /**
     * Cold Flowable: the connect sequence runs on the subscriber's thread at subscription and
     * either emits the serial as hex and completes, or fails with one error message. Unlike
     * Connect, it also stores the serial in PMEngine and does not call ReaderReady.
     */
    public Flowable<String> ConnectForWebsocket(){
        return Flowable.generate(emitter -> {

            ConnectBluetoothDevice(device.getAddress());

            if (!GetRandom()) {
                emitter.onError(new Throwable("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth."));
            } else {
                if (ExternalAuth()) {
                    long serial = runSerial();
                    // runSerial returns 0 when all its attempts fail.
                    if(serial == 0){
                        emitter.onError(new Throwable("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth."));
                    }else {
                        ReaderSerial = Long.toHexString(serial);
                        PMEngine.setReaderSn(ReaderSerial);
                        emitter.onNext(ReaderSerial);
                        emitter.onComplete();
                    }
                } else {
                    emitter.onError(new Throwable("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth."));
                }
            }

        });
    }


    /**
     * Disconnects synchronously at subscription and emits the SDK's result before completing.
     */
    public Flowable<Boolean> DisconnectForWebsocket(){
        return Flowable.generate(emitter -> {
            boolean rez = keypos.disconnectDevice();
            emitter.onNext(rez);
            emitter.onComplete();
        });
    }

    /**
     * Same sequence as Connect, but it runs on the caller's thread and takes the MAC address as a
     * parameter.
     */
    public void Connect_Test(String mac_address) {

        ConnectBluetoothDevice_test(mac_address);

        if (!GetRandom()) {
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth. ");
        } else {

            if (!ExternalAuth()) {
                return;
            }
            GetSerial();
        }
    }

    /**
     * Makes up to three attempts to read the serial number and returns the first one that parses.
     * Any exception, including a failed parse, moves on to the next attempt. It returns 0 when all
     * attempts fail, so a serial of 0 would look like a failure.
     */
    private long runSerial() {
        // One-element holder, the same pattern used for values touched by lambdas in this class.
        byte[][] dat = {new byte[0]};
        for(int i = 0; i < 3; i++) {
            try {
                dat[0] = get_sn();
                Logger.Companion.d("GetSerial", new String(dat[0]));
                Logger.Companion.d("GetSerialString", rc.result_string);
                // The response bytes are read as decimal text: the bytes for "12345" give 12345.
                return Long.valueOf(new String(dat[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Reads the serial and signals readiness. With 0 it reports an error and leaves ReaderSerial
     * unchanged.
     */
    public void GetSerial() {
        long rez = runSerial();
        if(rez == 0){
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
            return;
        }
        // Stored in hex: 12345 becomes "3039".
        ReaderSerial = Long.toHexString(rez);
        if (Events != null) {
            Events.ReaderReady();
        }
    }

    /**
     * Stages command 11 and returns the raw response bytes.
     */
    private byte[] get_sn() {
        CC.initCmd(11);
        rc.set_mainCmdString("Get Device SN");
        return rc.run_thread();
    }

    /**
     * Sends the current random number with command 1. Success means only that the result text
     * contains "Success".
     */
    private boolean ex_auth() {
        boolean[] rez = {false};
        CC.setRandomNum(random);
        CC.initCmd(1);
        rc.run_thread();
        Logger.Companion.d("ExternalAuth", rc.result_string);
        SwitchSubstring.of(rc.result_string).when("Success", () -> {
            rez[0] = true;
        });
        return rez[0];
    }

    /**
     * Up to three attempts. Each one fetches a fresh random number first, because ex_auth uses
     * whatever random holds. It stops at the first success and reports an error only after all
     * three fail.
     */
    public boolean ExternalAuth() {
        boolean rez = false;
        for (int i = 0; i < 3 && !rez; i++) {
            GetRandom();
            rez = ex_auth();
        }
        if (!rez) {
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
        }
        return rez;
    }

    /**
     * Returns true only when the device gives a random number. If none comes back, random keeps
     * its previous value.
     */
    public Boolean GetRandom() {
        boolean rez = false;
        CC.initCmd(0);
        rc.set_mainCmdString("Get random");

        try {
            // Exceptions are swallowed; the null check below decides the result.
            rc.run_thread();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (rc.get_randomNum() != null) {
            random = rc.get_randomNum();
            rez = true;
        }
        Logger.Companion.d("GetRandom", rc.result_string);
        return rez;
    }

    /**
     * Starts an EMV Step1 with a fixed amount of 10 and derives the card type from the first
     * response byte. It does not run Step2.
     */
    public CardTypes GetCardTest() {
        byte[] data = {9};
        String[] icdata = new String[2];
        boolean[] error = {false};
        byte[][] dat = {new byte[0]};

        // Overwrites the stored amount, so a later transactionResult would use 10.
        transac_amount = 10;

        csc.set_command(0, "Start EMV", transac_amount, "", true);
        rc.set_mainCmdString("Start EMV");
        rc.set_subCmdString("Step1");
        try {
            dat[0] = rc.run_thread();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.Companion.d("rc.result_string", rc.result_string);
        // On "Fail", the result text is checked for the codes 92, 6f, 93 and 71, and each one maps
        // to its own error message. orElse covers a failure that matches none of them.
        SwitchSubstring.of(rc.result_string).when("Fail", () -> {
            SwitchSubstring.of(rc.result_string).
                    when("92", () -> {
                        if(Events != null) {
                            onErrorOccured("Время ожидания карты истекло.");
                        }
                        icdata[0] = "";
                    }).
                    when("6f", () -> {
                        if(Events != null) {
                            onErrorOccured("Операция отменена.");
                        }
                        icdata[0] = "";
                    }).
                    when("93", () -> {
                        if(Events != null) {
                            onErrorOccured("Ошибка чтения магнитной полосы карты, попробуйте ещё раз.");
                        }
                        icdata[0] = "";
                    }).
                    when("71", () -> {
                        if(Events != null) {
                            onErrorOccured("Ошибка чтения чипа карты, попробуйте ещё раз.");
                        }
                        icdata[0] = "";
                    }).
                    orElse(() -> {
                        if(Events != null) {
                            onErrorOccured("Ошибка инициализации транзакции.");
                        }
                        icdata[0] = "";
                    });
        }).orElse(() -> {
            // Only a non-"Fail" result with data updates data. Its initial value 9 matches none of
            // the cases below, so a failure leaves cardType as it was, possibly null.
            error[0] = true;
            if (dat[0].length > 0) {
                data[0] = dat[0][0];
            }
        });
        // 0 gives Magnet, 1 gives EMV, 2 gives PayPass; any other value leaves cardType unchanged.
        if(data[0] == 0){
            cardType = CardTypes.Magnet;
        }
        else if(data[0] == 1){
            cardType = CardTypes.EMV;
        }
        else if(data[0] == 2){
            cardType = CardTypes.PayPass;
        }
        return cardType;
    }

    /**
     * Runs Step1 to detect the card and, for chip or contactless cards, Step2 to read the
     * encrypted data. It returns a two-element array: on success it holds the Step1 and Step2 data
     * as hex, on failure element 0 is "", and on the magstripe path both stay null.
     */
    public String[] StartTransaction(long transac_amount) {
        String[] icdata = new String[2];
        byte[][] dat = {new byte[0]};
        // Holder so the lambdas below can read the amount.
        long[] transaction_amount = {transac_amount};

        this.transac_amount = transaction_amount[0];
        csc.set_command(0, "Start EMV", transaction_amount[0], "", true);
        rc.set_mainCmdString("Start EMV");
        rc.set_subCmdString("Step1");
        try {
            dat[0] = rc.run_thread();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so an empty Step1 response is always reported.
            if (dat[0].length == 0) {
                onErrorOccured("Ошибка инициализации транзакции.");
                icdata[0] = "";
            }
        }
        String[] icedata1buf = new String[1];
        String[] icedata2buf = new String[1];
        if(BuildHelper.isDev) {
            Logger.Companion.d("rc.result_string", rc.result_string);
        }
        // Same failure-code mapping as GetCardTest.
        SwitchSubstring.of(rc.result_string).when("Fail", () -> {
            SwitchSubstring.of(rc.result_string).
                    when("92", () -> {
                        if(Events != null) {
                            onErrorOccured("Время ожидания карты истекло.");
                        }
                        icdata[0] = "";
                    }).
                    when("6f", () -> {
                        if(Events != null) {
                            onErrorOccured("Операция отменена.");
                        }
                        icdata[0] = "";
                    }).
                    when("93", () -> {
                        if(Events != null) {
                            onErrorOccured("Ошибка чтения магнитной полосы карты, попробуйте ещё раз.");
                        }
                        icdata[0] = "";
                    }).
                    when("71", () -> {
                        if(Events != null) {
                            onErrorOccured("Ошибка чтения чипа карты, попробуйте ещё раз.");
                        }
                        icdata[0] = "";
                    }).
                    orElse(() -> {
                        if(Events != null) {
                            onErrorOccured("Ошибка инициализации транзакции.");
                        }
                        icdata[0] = "";
                    });
        }).orElse(() -> {
            // An empty Step1 response has already been reported above.
            if (dat[0].length == 0) {
                return;
            }
            boolean[] error = {true};
            if(BuildHelper.isDev) {
                Logger.Companion.d("StartTransaction", rc.result_string);
            }
            // Byte 0 of the Step1 response selects the card type: 0 Magnet, 1 EMV, 2 PayPass, any
            // other value Magnet.
            switch (dat[0][0]) {
                case 0:
                    cardType = CardTypes.Magnet;
                    break;
                case 1:
                    cardType = CardTypes.EMV;
                    break;
                case 2:
                    cardType = CardTypes.PayPass;
                    break;
                default:
                    cardType = CardTypes.Magnet;
            }
            if(BuildHelper.isDev) {
                Logger.Companion.d("cardType", String.valueOf(cardType));
            }
            byte[] icedata = dat[0];
            if(BuildHelper.isDev) {
                Logger.Companion.d(TAG, "EMV Result Code: " + bytesToHex(icedata));
            }
            switch (icedata[0]) {
                case 0:
                    cardType = CardTypes.Magnet;
                    break;
                case 1:
                    cardType = CardTypes.EMV;
                    break;
                case 2:
                    cardType = CardTypes.PayPass;
                    break;
                default:
                    cardType = CardTypes.Magnet;
            }
            if(BuildHelper.isDev) {
                Log.d("cardType", String.valueOf(cardType));
            }
            // Type byte 0 takes the magstripe path; every other value takes the two-step EMV path.
            switch (icedata[0]) {
                case 0:
                    if(BuildHelper.isDev) {
                        Logger.Companion.d("PMCore", "Card type: magcard");
                    }
                    String track2buf = bytesToHex(icedata);
                    // Drops the first 4 bytes (8 hex characters) and appends "9000". For
                    // "00000010ABCD" this gives "ABCD9000".
                    String Magcarddata = track2buf.substring(8, track2buf.length()) + "9000";
                    if(BuildHelper.isDev) {
                        Logger.Companion.d(TAG, "MagCard: " + Magcarddata);
                    }
                    if(Events != null) {
                        Events.MagDataReceived(ReaderSerial, Magcarddata);
                    }
                    // The magstripe flow ends here, so the link is closed right away.
                    Disconnect();
                    break;
                default:
                    // Bytes 2 and 3 hold the data length, so at least 4 bytes are needed.
                    if (icedata.length < 4) {
                        onErrorOccured("Ошибка инициализации транзакции.");
                        icdata[0] = "";
                        break;
                    }
                    ByteBuffer emvlenbytearr = ByteBuffer.allocate(2);
                    emvlenbytearr.order(ByteOrder.BIG_ENDIAN);
                    emvlenbytearr.put(icedata[2]);
                    emvlenbytearr.put(icedata[3]);
                    // Big-endian unsigned length from bytes 2 and 3: bytes 0x01 0x0D give 269.
                    int emv_unsigned_len = emvlenbytearr.getShort(0) & 0xFFFF;
                    // The refusal is reported only when Events is set. Otherwise a zero length
                    // goes on and produces an empty first block.
                    if (emv_unsigned_len == 0 && Events != null) {
                        onErrorOccured("В платеже отказано.");
                        icdata[0] = "";
                        break;
                    }
                    if(BuildHelper.isDev) {
                        Logger.Companion.d("PMCore", "icDataLenght: " + emv_unsigned_len);
                    }
                    emv_unsigned_len = emv_unsigned_len + 7;
                    // Rounds the length up to a multiple of 8: 13 becomes 20/8*8 = 16 and 16 stays
                    // 16.
                    byte[] Ic_Edata1bytebuf = new byte[emv_unsigned_len / 8 * 8];
                    // Copies from offset 4. If fewer bytes are left than the rounded length, the
                    // rest of the buffer stays zero.
                    System.arraycopy(icedata, 4, Ic_Edata1bytebuf, 0, Math.min(icedata.length - 4, Ic_Edata1bytebuf.length));
                    icedata1buf[0] = bytesToHex(Ic_Edata1bytebuf);
                    if(BuildHelper.isDev) {
                        Logger.Companion.d(TAG, "ICEData1: " + icedata1buf[0]);
                    }
                    // Step2 reuses the same amount.
                    csc.set_command(1, "Start EMV", transaction_amount[0], "", true);
                    rc.set_mainCmdString("Start EMV");
                    rc.set_subCmdString("Step2");
                    byte[][] dat2 = {new byte[0]};
                    dat2[0] = rc.run_thread();
                    // A Step2 failure sets icdata[0] to "" but does not stop the code below, which
                    // still processes whatever dat2 holds.
                    SwitchSubstring.of(rc.result_string).when("Fail", () -> {
                        if(Events != null) {
                            onErrorOccured("Ошибка инициализации транзакции.");
                        }
                        icdata[0] = "";
                    });
                    if(BuildHelper.isDev) {
                        Logger.Companion.d("icedata", bytesToHex(dat2[0]) + "  " + rc.result_string);
                    }
                    try {
                        if (dat2[0] == null) break;
                        // Drops the first two bytes of the Step2 response. With fewer than two
                        // bytes the size is negative and the catch below handles it.
                        byte[] Ic_Edata2bytebuf = new byte[dat2[0].length - 2];
                        System.arraycopy(dat2[0], 2, Ic_Edata2bytebuf, 0, dat2[0].length - 2);
                        icedata2buf[0] = bytesToHex(Ic_Edata2bytebuf);
                        if(BuildHelper.isDev) {
                            Logger.Companion.d(TAG, "ICEData2 " + icedata2buf[0]);
                        }
                        if(Events != null) {
                            Events.ICEDataReceived(ReaderSerial, icedata1buf[0], icedata2buf[0], cardType, null);
                        }
                        // Both blocks are returned to the caller as well as passed to
                        // ICEDataReceived.
                        icdata[0] = icedata1buf[0];
                        icdata[1] = icedata2buf[0];
                    } catch (NegativeArraySizeException ex) {
                        if(Events != null) {
                            onErrorOccured("Ошибка инициализации транзакции.");
                        }
                        icdata[0] = "";
                    }
                    break;
            }
        });
        return icdata;
    }

    /**
     * Sends the host's decision to the card with Step3, only for EMV card types; other types
     * return null. It returns the Step3 response as hex without its first 6 characters, and
     * disconnects afterwards.
     */
    public String transactionResult(boolean result, String emv_data) {
        if(!cardType.equals(CardTypes.EMV)){
            return null;
        }
        String strApdu;
        // Without host data, a fixed success or failure string is built from result.
        if (emv_data == null || emv_data.equals("")) {
            if(BuildHelper.isDev) {
                Logger.Companion.d(TAG, "[transactionResult] emv_data not exists - sending to card generated success/unsuccess string");
            }
            if (result) {
                strApdu = "00" + "8a023030";
            } else {
                strApdu = "00" + "8a025a33";
            }
        } else {
            if(BuildHelper.isDev) {
                Logger.Companion.d(TAG, "[transactionResult] emv_data exists - sending to card as raw");
            }
            strApdu = "00" + emv_data;
        }
        if(BuildHelper.isDev) {
            Logger.Companion.d(TAG, "strApdu: " + strApdu);
        }
        try {
            // The converted bytes are discarded. The call only checks that strApdu is valid hex,
            // and on a DecoderException it reports an error and returns null before anything is
            // sent.
            hexStringToByteArray(strApdu);
        } catch (DecoderException ex) {
            ex.printStackTrace();
            onErrorOccured("Ошибка чтения карты");
            return null;
        }

        // Step 2 of csc receives the raw emv_data and result, not strApdu.
        csc.set_command(2, "Start EMV", transac_amount, emv_data, result);
        rc.set_mainCmdString("Start EMV");
        rc.set_subCmdString("Step3");
        byte[][] dat = {new byte[0]};
        dat[0] = rc.run_thread();
        String resp = bytesToHex(dat[0]);
        Disconnect();

        // Responses of 6 hex characters or fewer (3 bytes) give null.
        if(resp.length() > 6) {
            return resp.substring(6); // Отрезаем первые 6 символов ответа
        }
        else return null;
    }

    /**
     * Turns a hex APDU from the websocket into a CustomAPDU, runs it and returns a hex status or
     * response. The layout is CLA INS P1 P2, then optionally a two-byte data length and the data,
     * with the last two bytes read as Le. "0000" means bad input or no result text.
     */
    protected String SendWebSocket(String data) {

        CustomAPDU apdu = new CustomAPDU();
        byte[] bdata = FTStrUtil.hexStringToBytes(data);
        // FTStrUtil.hexStringToBytes may give null, which is treated like an APDU that is too
        // short.
        if (bdata == null || bdata.length < 4) {
            return "0000";
        }
        apdu.setCla(bdata[0]);
        apdu.setIns(bdata[1]);
        apdu.setP1(bdata[2]);
        apdu.setP2(bdata[3]);
        if (bdata.length > 4) {
            // Le is the last two bytes, big-endian: ...0100 gives 256.
            apdu.setLe((bdata[bdata.length - 2] & 0xFF) * 0x100 + (bdata[bdata.length - 1] & 0xFF));
            if (bdata.length > 6) {
                // Data length from bytes 4 and 5. For 00A40400 0002 0102 0000 it is 2, and the
                // data is 01 02 copied from offset 6.
                int datenLen = (bdata[4] & 0xFF) * 0x100 + (bdata[5] & 0xFF);
                if (datenLen < 0 || datenLen > bdata.length - 6) {
                    return "0000";
                }
                byte daten[] = new byte[datenLen];
                System.arraycopy(bdata, 6, daten, 0, datenLen);
                apdu.setData(daten);
            }
        }

        // Stages the APDU for the next rc.run_thread() call.
        demoUtil.updateCmd(apdu);
        byte[][] dat = {new byte[0]};
        try {
            dat[0] = rc.run_thread();
            Logger.Companion.d(TAG, Arrays.deepToString(dat));
            // With no response bytes, the status comes from the result text.
            if (dat[0].length == 0) {
                if (rc.result_string != null) {
                    if (rc.result_string.contains("Success")) {
                        return "9000";
                    } else {
                        // Returns the text after the first "0x": "Fail 0x6f" gives "6f".
                        String[] caseTypeStr = rc.result_string.split("0x");
                        Logger.Companion.d(TAG, "Arrays.toString(dat)" + Arrays.toString(caseTypeStr));
                        return caseTypeStr[1];
                    }
                } else {
                    return "0000";
                }
            } else {
                return bytesToHex(dat[0]);
            }
        } catch (Exception e) {
            // After an exception, the same result-text rules apply as for an empty response.
            if (rc.result_string != null) {
                if (rc.result_string.contains("Success")) {
                    return "9000";
                } else {
                    Logger.Companion.d(TAG, "rc.result_string " + rc.result_string);
                    String[] caseTypeStr = rc.result_string.split("0x");
                    Logger.Companion.e(TAG, "Arrays.toString(dat)" + Arrays.toString(caseTypeStr));
                    e.printStackTrace();
                    return caseTypeStr[1];
                }
            } else {
                return "0000";
            }
        }
    }

    @Override
    public void Disconnect() {
        Logger.Companion.d(TAG, "disconnecting");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                keypos.disconnectDevice();
            }
        });
        thread.start();
    }

    /**
     * Same as Disconnect, without overriding the base class.
     */
    public void Disconnect_Test() {
        Logger.Companion.d(TAG, "disconnecting");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                keypos.disconnectDevice();
            }
        });
        thread.start();
    }
}
