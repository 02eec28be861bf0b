/*
 * Drives a Bluetooth card-payment reader through a vendor SDK and its native libraries: it
 * connects, reads the terminal serial, runs a card transaction, sends the host's answer back to
 * the card, and disconnects. Connect starts a watchdog thread and then asks the SDK to connect.
 * The connect callback launches a background task that reads the serial, and a non-null
 * readerSerial is what the watchdog waits for. StartTransaction builds a TLV request and runs it
 * on another background task, which loops through checkInteractionPiont, classifies the card and
 * passes hex data to Events. The watchdog, the background tasks and the SDK callbacks all share
 * deviceConnected, readerSerial and result_data, and only a connect call assigns the SDK instance
 * the other methods use.
 */
package ru.elsatra.PMCore.Devices.Readers.Feitian;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;

import com.example.epaypos600demo.EPayPosNatives;
import com.example.epaypos600demo.FTStrUtil;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.epaypos.example.xmlparser.InteractionPointBean;
import com.zenlevex.epaypos.example.xmlparser.TransactionBean;
import com.zenlevex.epaypos.sdk.api.FTEventCallback;
import com.zenlevex.epaypos.sdk.api.FTPosCallback;
import com.zenlevex.epaypos.sdk.api.FTPosException;
import com.zenlevex.epaypos.sdk.api.IFTePayPosSdkInterface;
import com.zenlevex.epaypos.sdk.api.impl.FTePayPosSdkImpl;

import fr.mikado.calypso.SWDecoder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.codec.DecoderException;

import ru.elsatra.PMCore.Devices.BaseBluetoothDevice;
import ru.elsatra.PMCore.Devices.Readers.CardTypes;
import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Logger;
import ru.elsatra.PMCore.PMEngine;

/**
 * Takes the Bluetooth device from BaseBluetoothDevice, reports failures through onErrorOccured
 * with user-facing messages, and reports successes through Events.
 */
public class Pos600Reader extends BaseBluetoothDevice {

    /**
     * Runs once, when the class is first initialised; System.loadLibrary throws
     * UnsatisfiedLinkError if either library is absent, and then the class cannot be used.
     */
    static
    {
        System.loadLibrary("ft_ePayPOSNDK");
        System.loadLibrary("epaypos600_api");
    }

    /**
     * Stays null until ConnectBluetoothDevice or ConnectBluetoothDevice_test assigns the SDK
     * singleton; Disconnect, StartTransaction and transactionResult dereference it, so a connect
     * call must come first.
     */
    private IFTePayPosSdkInterface ftePayPosSdk = null;

    private final String TAG = "Pos600Reader";
    /**
     * Only the connect callbacks change it: value 0 sets it true and value 1 sets it false. Both
     * connect methods wait on it before reconnecting, and Connect_test returns it.
     */
    private boolean deviceConnected = false;
    /**
     * Null until the serial task parses a decimal serial, then its lowercase hex form, e.g. 12345
     * becomes "3039". Disconnect and a failed parse put it back to null.
     */
    public String readerSerial = null;
    /**
     * Created once in the constructor; any interrupt ends its wait without calling Disconnect or
     * reporting an error.
     */
    Thread FeitianConnect;

    public Pos600Reader(BluetoothDevice device) {
        super(device);
        test = false;
        FeitianConnect = new FeitianConnectThread();
    }

    /**
     * Null until a transaction succeeds; transactionResult never updates it.
     */
    public String get_result_data() {
        return result_data;
    }

    /**
     * Written on the StartTransactionAsync worker thread from the whole 1024-byte output array,
     * not just its first pbLengthOut[0] bytes.
     */
    private String result_data;

    public String get_readerSerial() {
        return readerSerial;
    }

    /**
     * Used as the TLV group for native lookups, as the last argument of startTransaction, and as
     * trancnt for the first interaction loop.
     */
    private final int groupIndex = 0x00;
    /**
     * Passed as trancnt to the interaction loop that runs after the host answer.
     */
    private final int autoIncreaseKSN = 0x00;
    /**
     * Passed only to the first continueTransaction in transactionResult, where the loop after it
     * gets autoIncreaseKSN instead.
     */
    private final int autoIncreaseKSNReal = 0x01;

    /**
     * Set event handler to receive Device-Phone events
     */
    private void setEventHandler() throws FTPosException {
        // The handler only logs: ids 0 to 17 map to fixed texts and any other id logs "unknown
        // notify". It changes no connection or transaction state.
        ftePayPosSdk.setEventHandler(new FTEventCallback() {
            @Override
            public void onEventCallback(int eventId) {
                String msg = "";
                switch (eventId) {
                    case 0:
                        msg = "Device powering off";
                        break;
                    case 1:
                        msg = "Device entring suspend";
                        break;
                    case 2:
                        msg = "Device resumed from suspend";
                        break;
                    case 3:
                        msg = "Low battery";
                        break;
                    case 4:
                        msg = "See phone";
                        break;
                    case 5:
                        msg = "Device started charging";
                        break;
                    case 6:
                        msg = "Device stopped charging";
                        break;
                    case 7:
                        msg = "Device USB connected";
                        break;
                    case 8:
                        msg = "Device USB removed";
                        break;
                    case 9:
                        msg = "24 Hour security check";
                        break;
                    case 10:
                        msg = "Start PIN entry";
                        break;
                    case 11:
                        msg = "PIN verify finished";
                        break;
                    case 12:
                        msg = "Wait card";
                        break;
                    case 13:
                        msg = "Request IC card transaction";
                        break;
                    case 14:
                        msg = "Request EMV contactless transaction";
                        break;
                    case 15:
                        msg = "Request Mag transaction";
                        break;
                    case 16:
                        msg = "Application selection";
                        break;
                    case 17:
                        msg = "Transaction start";
                        break;
                    default:
                        msg = "unknown notify";
                        break;
                }
                // Uses its own log tag instead of TAG, so these lines show up under a separate
                // tag.
                Logger.Companion.v("Pos600ReaderEventHandle", msg);
            }
        });
    }

    /**
     * Returns as soon as the SDK accepts the request. The outcome arrives later in the callback,
     * and the watchdog turns a missing serial into an error.
     */
    protected void ConnectBluetoothDevice(Context context) throws IOException {
        // Захват попытки преждевременного переподключения
        int wait_time = 0;
        // Waits for the disconnect callback of an earlier session. Each round sleeps 1000 ms, so
        // it stops after 15 rounds (15000 ms) even if the flag stays true. An interrupt only
        // prints and the loop goes on.
        while (deviceConnected && wait_time < 15000)
        {
            wait_time += 1000;
            try
            {
                Thread.sleep(1000);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // The method carries on with the connect even when the old session never reported its
        // disconnect.
        if (deviceConnected) Logger.Companion.e(TAG, " Device may be still connected (no disconnect callback received). Strange things may happen!");

        // Создание интерфейса и событий
        ftePayPosSdk = FTePayPosSdkImpl.getInstance();
        // The SDK must be initialised with the context before the event handler is set and before
        // connectDevice.
        ftePayPosSdk.initialize(context);
        try
        {
            // A failure here is only printed, so the connect still goes ahead without event
            // logging.
            setEventHandler();
        } catch (FTPosException e)
        {
            e.printStackTrace();
        }
        // Подключение устройства

        final FTBluetoothDevice.Builder builder = new FTBluetoothDevice.Builder(this.device);
        // Name and address come from the base class's device; the test variant takes both from its
        // parameters.
        builder.setBtDevName(this.device.getName());
        builder.setBtDevAddress(this.device.getAddress());
        final FTBluetoothDevice device = builder.build();

        ftePayPosSdk.connectDevice(context, device, new FTPosCallback<Integer, Void>() {
            @Override
            public void onResult(int status, Integer value, Void userData) {

                // Status 0 with value 0 means connected, status 0 with value 1 means disconnected,
                // and any other value is ignored. A non-zero status is a failed connect.
                if (status == 0) {
                    if (value == 0) {
                        deviceConnected = true;
                        Logger.Companion.v(TAG, "Device connected: " + device.getBtDevName());

                        // The serial task is what lets the watchdog stop, because it sets
                        // readerSerial.
                        new GetTerminalSerialAsync().execute();
                    } else if (value == 1) {
                        Logger.Companion.e(TAG, " Device disconnected");
                        deviceConnected = false;
                        // After a successful connect the watchdog has usually returned already, so
                        // this interrupt matters only while it is still waiting.
                        FeitianConnect.interrupt();
                    }
                } else {
                    Logger.Companion.e(TAG, " connect fail:" + String.format("0x%x", status));
                    onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
                    // Ends the watchdog right away, so the failure is reported once here and not
                    // again after 20 s.
                    FeitianConnect.interrupt();
                }
            }
        });
    }

    /**
     * Starts the watchdog before the connect call, so its 20-second limit also covers SDK
     * initialisation and the Bluetooth connect.
     */
    public void Connect(Context context) {
        try {
            FeitianConnect.start();
            ConnectBluetoothDevice(context);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from starting the thread or from ConnectBluetoothDevice gets the same
            // Bluetooth-settings message.
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
        }
    }

    /**
     * Connection watchdog: polls readerSerial every 100 ms for up to 20000 ms (200 polls). A
     * non-null serial is its only success signal. On timeout it calls Disconnect and reports the
     * error. An interrupt (failed connect, disconnect) ends it at once.
     */
    public class FeitianConnectThread extends Thread {
        final int maxWait = 20000;
        final int iteration = 100;

        public FeitianConnectThread() {
        }

        @Override
        public void run() {
            int wait_time = 0;
            while (wait_time < maxWait)
            {
                wait_time += iteration;
                try {
                    Thread.sleep(iteration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                // Checked after every sleep, so success is noticed within about 100 ms of the
                // serial task assigning readerSerial.
                if (readerSerial != null) return;
            }
            if (readerSerial == null){
                // Calling Disconnect from here interrupts this same thread; that only sets its
                // interrupt flag, because no sleep follows.
                Disconnect();
                onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
            }
        }
    }

    public Boolean test = false;

    /**
     * Same flow as Connect but with a caller-supplied device, name and address. It then blocks the
     * calling thread for a fixed 6000 ms and returns deviceConnected as it stands then, so a
     * connection reported later still yields false.
     */
    public boolean Connect_test(Context context, BluetoothDevice device, String name, String macaddr) {
        try {
            FeitianConnect.start();
            ConnectBluetoothDevice_test(context, device, name, macaddr);
        } catch (Exception e) {
            e.printStackTrace();
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
        }
        try {
            Thread.sleep(6000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return deviceConnected;
    }

    /**
     * Differs from ConnectBluetoothDevice only in its shorter 5-second wait for a previous session
     * and in taking the name and address from its parameters.
     */
    public void ConnectBluetoothDevice_test(Context context, BluetoothDevice device, String name, String macaddr) throws IOException {
        // Захват попытки преждевременного переподключения
        int wait_time = 0;
        while (deviceConnected && wait_time < 5000)
        {
            wait_time += 1000;
            try
            {
                Thread.sleep(1000);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        if (deviceConnected) Logger.Companion.e(TAG, "Device may be still connected (no disconnect callback received). Strange things may happen!");

        // Создание интерфейса и событий
        ftePayPosSdk = FTePayPosSdkImpl.getInstance();
        ftePayPosSdk.initialize(context);
        try
        {
            setEventHandler();
        } catch (FTPosException e)
        {
            e.printStackTrace();
        }
        // Подключение устройства

        final FTBluetoothDevice.Builder builder = new FTBluetoothDevice.Builder(device);
        builder.setBtDevName(name);
        builder.setBtDevAddress(macaddr);
        final FTBluetoothDevice ftDevice = builder.build();

        ftePayPosSdk.connectDevice(context, ftDevice, new FTPosCallback<Integer, Void>() {
            @Override
            public void onResult(int status, Integer value, Void userData) {
                if (status == 0) {
                    if (value == 0) {
                        deviceConnected = true;
                        Logger.Companion.v(TAG, "Device connected: " + name);
                        new GetTerminalSerialAsync().execute();
                    } else if (value == 1) {
                        Logger.Companion.e(TAG, "Device disconnected");
                        deviceConnected = false;
                        FeitianConnect.interrupt();
                    }
                } else {
                    Logger.Companion.e(TAG, "connect fail:" + String.format("0x%x", status));
                    onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
                    FeitianConnect.interrupt();
                }
            }
        });
    }

    /**
     * Returns at once; the result comes later through Events.ICEDataReceived or onErrorOccured.
     * totalPrice is in hundredths, e.g. 12345 becomes "123.450" before FTStrUtil converts it.
     * Locale.US keeps a dot as the decimal separator under a Russian default locale.
     */
    public void StartTransaction(long totalPrice) {
        // Создаем стандартную транзакцию
        TransactionBean transactionData = new TransactionBean();
        transactionData.setTagValue("transType", "00"); // Расплата
        transactionData.setTagValue("cardType", "0B"); // Карты
        transactionData.setTagValue("amount", FTStrUtil.doubletoStrMoney(String.format(Locale.US, "%.3f", (double)totalPrice/100))); // ДОЛЖНО БЫТЬ НЕ НАПРЯМУЮ В РУБЛЯХ!
        transactionData.setTagValue("otherAmount", FTStrUtil.doubletoStrMoney("")); // Другая сумма
        byte[] transData = transactionData.getBytes();

        //Стартуем транзакцию
        StartTransactionAsync startTransactionAsync = new StartTransactionAsync();
        // Matches the "0B" cardType tag set above.
        startTransactionAsync.cardtype = new byte[]{0x00, 0x0B}; // Карты
        startTransactionAsync.transData = transData;
        startTransactionAsync.execute();
    }


    /**
     * Проверка транзакции, вызов continueTransaction (при необходимости)
     * @param trancnt параметр, передаваемый в continueTransaction
     * @param pbData данные транзакции
     * @param pbLength длина данных в pbData
     * @param pbDataOut буфер для выходных данных
     * @param pbLengthOut длина выходных данных
     * @return 0 при успехе, иначе код ошибки
     */
    private int checkInteractionPiont(int trancnt, byte []pbData, int[] pbLength,
                                      byte[] pbDataOut, int[] pbLengthOut) {

        // dwTagLength holds the buffer capacity before each lookup and is compared with 3 after
        // it, so it is treated as an in/out length.
        byte []pbTag = new byte[1024];
        int[] dwTagLength = new int[1];
        dwTagLength[0] = pbTag.length; // Длин нашего буффера

        int iRet = 0;
        int index = 0;

        byte[] tag = new byte[2];

        dwTagLength[0] = pbTag.length;
        tag[0] = 0x1F;
        tag[1] = 0x7F;
        // len tracks how many bytes of pbData are valid. It starts at the caller's length and is
        // replaced by each continueTransaction reply length.
        int len = pbLength[0];

        // Each round looks up tag 1F 7F. A 3-byte value whose third byte is not 0xFF ends the loop
        // with success. A third byte of 0xFF means the card needs another step. A failed lookup,
        // or a value that is not 3 bytes long, leaves the loop.
        while (iRet == 0) {
            Logger.Companion.i(TAG, "checkInteractionPiontpbData len ==" + pbData.length);
            // The lookup searches only the first len bytes of pbData.
            iRet = EPayPosNatives.native_TLVFindGetDataPtr((byte) groupIndex, pbData, len, tag, null, dwTagLength, pbTag);
            if(iRet == 0 && dwTagLength[0] == 3){
                if(pbTag[2] != (byte) 0xFF){
                    System.arraycopy(pbData, 0, pbDataOut, index, len);
                    pbLengthOut[0] = len;
                    Logger.Companion.v("checkInteractionPiont", "ok");
                    return 0;
                }

                int length = InteractionPointBean.tlv.length;
                String tagTemp = "";
                byte[] pbtagTemp;
                // Scans the table until the "0000" sentinel, comparing pbTag[1] with the first
                // byte of each entry's tag; e.g. an entry starting "9F" matches when pbTag[1] is
                // (byte) 0x9F. Only the first match sets the transaction parameters.
                for (int i = 0; i < length; i++) {
                    tagTemp = InteractionPointBean.tlv[i][0];
                    if (tagTemp.equals("0000")) {
                        break;
                    }
                    tagTemp = tagTemp.substring(0, 2);
                    pbtagTemp = FTStrUtil.hexStringToBytes(tagTemp);
                    if (pbTag[1] == pbtagTemp[0]) // Продолжаем транзакцию если еще что-то нужно
                    {
                        try {
                            // Задаем текущие параметры транзакции
                            ftePayPosSdk.setTransactionParameters(pbData, 0);
                        } catch (FTPosException e) {
                            Logger.Companion.e(TAG, " checkInteractionPiont fail2 - FTPosException:");
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                byte[] pbbuf;
                try {
                    // The reply overwrites pbData so the next round searches the new data. Both
                    // pbData and pbDataOut are 1024 bytes, so a longer reply makes
                    // System.arraycopy throw IndexOutOfBoundsException.
                    pbbuf = ftePayPosSdk.continueTransaction(pbData, 0, trancnt);
                    Logger.Companion.i(TAG, "continueTransactionpbData len ==" + pbData.length);
                    System.arraycopy(pbbuf, 0, pbData, 0, pbbuf.length); // copy the return data
                    len = pbbuf.length;
                    System.arraycopy(pbbuf, 0, pbDataOut, 0, pbbuf.length); // copy the return data
                    pbLengthOut[0] = pbbuf.length;
                } catch (FTPosException e) {
                    onErrorOccured("Не удалось провести транзакцию!");
                    Logger.Companion.e(TAG, " checkInteractionPiontfail 2");
                    // Returns the SDK's error code, which callers decode with SWDecoder.
                    return e.errorCode;
                }
            }else{
                break;
            }
        }
        // Reached only by the break; when the lookup succeeded but the value was not 3 bytes long,
        // iRet is still 0, so the caller sees success despite the log line.
        System.arraycopy(pbData, 0, pbDataOut, index, len);
        pbLengthOut[0] = len;
        Logger.Companion.e(TAG, " checkInteractionPiont fail 1");
        return iRet;
    }

    @Override
    public void Disconnect(){
        Logger.Companion.d(TAG, " disconnecting");
        try
        {
            FeitianConnect.interrupt();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        ftePayPosSdk.disconnectDevice();
        readerSerial = null;
    }

    /**
     * Sends the host's answer to the card and runs the interaction loop on the reply. Returns null
     * on success, and an error string when hex decoding, the first continueTransaction or the
     * interaction loop fails.
     */
    public String transactionResult(boolean Result, String emv_data) {

        String all_emvdata_cmd = "";
        // Without EMV data, a fixed hex TLV chosen by Result is sent. Otherwise emv_data is sent
        // as given and must be valid hex, or the method returns the decoder's message.
        if(emv_data == null || emv_data.equals("")) {

            if(BuildHelper.isDev) Logger.Companion.d(TAG, "PMCore [transactionResult] emv_data not exists - sending to card generated success/unsuccess string");

            // The two fixed strings differ only in their last two bytes, which carry the approve
            // or decline answer.
            if (Result) all_emvdata_cmd += "8A023030";
            else all_emvdata_cmd += "8A025A33";
        } else {

            if(BuildHelper.isDev) Logger.Companion.d(TAG, "PMCore [transactionResult] emv_data exists - sending to card as raw");

            all_emvdata_cmd += emv_data;
        }
        byte[] pbData_transactionResult;
        try {
            pbData_transactionResult = PMEngine.hexStringToByteArray(all_emvdata_cmd);
        } catch (DecoderException e) {
            e.printStackTrace();
            return e.getMessage();
        }
        byte[] pbbuf2;
        try {
            // Passes the real data length here, while the interaction loop's calls pass 0.
            pbbuf2 = ftePayPosSdk.continueTransaction(pbData_transactionResult, pbData_transactionResult.length,
                    autoIncreaseKSNReal);
            Logger.Companion.v(TAG, "resultData2: " + PMEngine.bytesToHex(pbbuf2));
        } catch (FTPosException e) {
            Logger.Companion.e(TAG, " ftePayPosSdk.continueTransaction FTPosException:");
            e.printStackTrace();
            // The text ends with the code in lowercase hex, e.g. errorCode 255 gives "(0xff)".
            Logger.Companion.e(TAG, SWDecoder.decode(e.errorCode) + "(" + String.format("0x%x", e.errorCode) + ")");
            return SWDecoder.decode(e.errorCode) + "(" + String.format("0x%x", e.errorCode) + ")";
        }
        // Fresh 1024-byte buffers, so a reply longer than 1024 bytes makes System.arraycopy throw.
        byte[] pbData = new byte[1024];
        byte[] pbDataOut = new byte[1024];
        int[] pbLengthOut = new int[1];
        pbLengthOut[0] = pbDataOut.length;

        System.arraycopy(pbbuf2, 0, pbData, 0, pbbuf2.length);// Копируем обратные данные
        int iRet = checkInteractionPiont(autoIncreaseKSN, pbData, new int[]{pbbuf2.length}, pbDataOut, pbLengthOut);

        // On this path neither result_data nor Events is updated with the final card data.
        if(iRet != 0) {
            Logger.Companion.e(TAG, " checkInteractionPiont 2 fail");
            return SWDecoder.decode(iRet) + "(" + String.format("0x%x", iRet) + ")";
        }
        // Null means success here, unlike StartTransactionAsync, which returns hex data.
        return null;
    }

    /**
     * Receives ReaderReady after a serial is parsed and ICEDataReceived after a transaction. The
     * serial task checks it for null, while the transaction task catches the RuntimeException it
     * throws when unset.
     */
    public Pos600Events Events;

    /**
     * Runs once after each successful connect callback. Its Integer result reaches onPostExecute,
     * which ignores it.
     */
    private class GetTerminalSerialAsync extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Logger.Companion.d(TAG, " fetching device serial");

            // Tag 1F 79 asks getTerminalInfo for the serial.
            byte[] tlv_get_readerSerial = {0x1F, 0x79}; // Получаем Serial

            Logger.Companion.d(TAG, " Asking for serial with tag " + Arrays.toString(tlv_get_readerSerial) + " length " + String.valueOf(tlv_get_readerSerial.length));

            try {
                byte[] getTerminalReturnSerial = ftePayPosSdk.getTerminalInfo(tlv_get_readerSerial, tlv_get_readerSerial.length);

                // readerSerial is assigned here, before parsing, and set back to null below if
                // parsing fails. The watchdog treats any non-null value as connected.
                readerSerial = new String(getTerminalReturnSerial);

                // Drops the first three characters and everything from the first NUL; e.g. a reply
                // read as "abc12345" followed by NULs becomes "12345". Any other shape is kept as
                // is, and the decimal parse below then decides.
                if (readerSerial.length() > 3 && readerSerial.indexOf(0x00) != -1) {
                    readerSerial = readerSerial.substring(3, readerSerial.indexOf(0x00));
                } else {
                    Logger.Companion.e(TAG, " Strange reader serial: " + readerSerial);
                }
                Logger.Companion.v(TAG, "Reader serial: " + readerSerial);
                // Accepts only a base-10 value in the int range, up to 2147483647; anything else
                // goes to the NumberFormatException branch.
                Integer serialint = Integer.valueOf(readerSerial, 10);
                // Produces lowercase hex without leading zeros; a negative value gives its
                // two's-complement form, e.g. -5 becomes "fffffffb".
                readerSerial = Integer.toHexString(serialint);
                Logger.Companion.v(TAG, "Reader hex: " + readerSerial);

                // ReaderReady fires only after both the read and the parse succeed.
                if(Events != null) Events.ReaderReady();

            } catch (FTPosException e) {
                // readerSerial is not assigned on this path, so the watchdog keeps waiting until
                // its timeout.
                onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
                Logger.Companion.e(TAG, " Failed to get reader serial");
                Logger.Companion.e(TAG, " Error code: " + String.valueOf(e.errorCode));
                e.printStackTrace();
                return e.errorCode;
            } catch (NumberFormatException e)
            {
                // Undoes the raw value assigned before parsing, so the watchdog does not take it
                // as success.
                readerSerial = null;
                onErrorOccured("Не удалось подключиться к Pin-Pad'у! Не удалось получить серийный номер.");
                Logger.Companion.e(TAG, " Failed to get reader serial");
                e.printStackTrace();
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
        }
    }

    private class StartTransactionAsync extends AsyncTask<Void, String, String> {
        /**
         * Shadows the outer TAG, so this task logs under "StartTransactionAsync".
         */
        private String TAG = "StartTransactionAsync";
        byte[] cardtype;
        byte[] transData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Tag 1F 12 with a 3-byte value decides first: 01 01 gives EMV, 0B 01 gives PayPass, and
         * anything else gives Magnet. Without it, a missing 1F 45 gives Magnet, 1F 45 without tag
         * 8E gives PayPass, and both give EMV. The whole array is searched, padding included.
         */
        private CardTypes getCardType (byte[] pbDataOut) {
            CardTypes cardtype = CardTypes.Unknown;

            int dwTagLength[] = new int[1];
            byte[] tagToFind = {0x1F, 0x12};
            byte[] pbDataOutOnlyTag12 = new byte[1024];
            dwTagLength[0] = pbDataOutOnlyTag12.length;

            int result = EPayPosNatives.native_TLVFindGetDataPtr((byte) 0x00, pbDataOut, pbDataOut.length, tagToFind, null, dwTagLength, pbDataOutOnlyTag12);
            if(result != 0 || dwTagLength[0] != 3) {
                Logger.Companion.w(TAG, "fetching {0x1F, 0x12} fail: " + SWDecoder.decode(result) + "(" + String.format("0x%x", result) + ") - getting card type by secondary data");
                // Используем вторичные данные
                byte[] AmexSubsequentDataTag = {(byte) 0x1F, (byte) 0x45};
                // Reuses the scratch buffer and the length from the failed lookup; only the return
                // codes of these fallback lookups matter.
                result = EPayPosNatives.native_TLVFindGetDataPtr((byte) 0x00, pbDataOut, pbDataOut.length, AmexSubsequentDataTag, null, dwTagLength, pbDataOutOnlyTag12);
                if (result != 0) cardtype = CardTypes.Magnet;
                else {
                    byte[] AmexPublicKeyRequest = {(byte) 0x8E}; //Mastercard Public Key Request
                    result = EPayPosNatives.native_TLVFindGetDataPtr((byte) 0x00, pbDataOut, pbDataOut.length, AmexPublicKeyRequest, null, dwTagLength, pbDataOutOnlyTag12);
                    if (result != 0) cardtype = CardTypes.PayPass;
                    else cardtype = CardTypes.EMV;
                }
            } else {
                Logger.Companion.v(TAG, "getting card type by {0x1F, 0x12}");
                if (pbDataOutOnlyTag12[0] == 0x01 && pbDataOutOnlyTag12[1] == 0x01) cardtype = CardTypes.EMV;
                else if (pbDataOutOnlyTag12[0] == 0x0B && pbDataOutOnlyTag12[1] == 0x01) cardtype = CardTypes.PayPass;
                else cardtype = CardTypes.Magnet;
            }
            return cardtype;
        }

        @Override
        protected String doInBackground(Void... voids) {
            byte[] pbbuf;
            try {
                // Blocks this worker thread until the reader returns its first reply.
                pbbuf = ftePayPosSdk.startTransaction(transData, transData.length, groupIndex);
            } catch (FTPosException e) {
                Logger.Companion.e(TAG, " ftePayPosSdk.startTransaction FTPosException:");
                e.printStackTrace();
                onErrorOccured("Не удалось провести транзакцию!");
                return SWDecoder.decode(e.errorCode) + "(" + String.format("0x%x", e.errorCode) + ")";
            }
            byte[] pbDataOut = new byte[1024];
            int[] pbLengthOut = new int[1];
            pbLengthOut[0] = pbDataOut.length;

            byte[] pbData = new byte[1024];
            System.arraycopy(pbbuf, 0, pbData, 0, pbbuf.length);// Копируем обратные данные
            // groupIndex (0) serves here as trancnt for the loop's continueTransaction calls.
            int iRet = checkInteractionPiont(groupIndex, pbData, new int[]{pbbuf.length}, pbDataOut, pbLengthOut);

            if(iRet != 0) {
                Logger.Companion.e(TAG, " checkInteractionPiont 1 fail");
                onErrorOccured("Не удалось провести транзакцию!");
                return SWDecoder.decode(iRet) + "(" + String.format("0x%x", iRet) + ")";
            }
            // Определяем тип карты по полученным данным
            CardTypes cardtype = getCardType(pbData);
            Logger.Companion.v(TAG, "Card type: " + cardtype.toString());
            result_data = PMEngine.bytesToHex(pbDataOut);
            try {
                // The card type goes only to the listener and is not stored in any field.
                Events.ICEDataReceived(null, PMEngine.bytesToHex(pbDataOut), cardtype, null);
            } catch (RuntimeException e) {
                Logger.Companion.e(TAG, e.getMessage());
            }
            // The returned string goes only to onPostExecute, which ignores it, so callers read it
            // through get_result_data.
            return result_data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

    }


}
