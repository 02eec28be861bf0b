/*
 * Drives a Bluetooth pin-pad card reader over an RFCOMM socket: each APDU built with CommandAPDU
 * and APDUHelper is wrapped in a framed packet with a length and CRC, and each reply is split into
 * a status code and a payload. Connect must run first. It opens the socket, asks for a 16-byte
 * random up to three times, sends the external-authentication command derived from it, then reads
 * the reader serial and fires ReaderReady. StartTransaction then has the reader read a card and
 * reports stripe or chip data through Events, and transactionResult later sends the approve or
 * decline data back and closes the link. Each send is followed by one blocking receive on the same
 * stream, and failures go to onErrorOccured.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.javatuples.Pair;
import org.joou.payme.UByte;

import bluetooth.APDUHelper;
import bluetooth.CommandAPDU;

import ru.elsatra.PMCore.Devices.BaseBluetoothDevice;
import ru.elsatra.PMCore.Devices.Readers.CardTypes;
import ru.elsatra.PMCore.Devices.Readers.ComboReader.APDUParser;
import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Logger;
import ru.elsatra.PMCore.PMEngine;

public class WelberaReader extends BaseBluetoothDevice {

    /**
     * Socket and its two streams are filled only by ConnectBluetoothDevice; SendData and RecvData
     * use the streams directly and assume Connect has already run.
     */
    protected BluetoothSocket CurrentSocket = null;
    protected OutputStream OutputStream = null;
    protected InputStream InputStream = null;
    /**
     * Hex form of the serial read by GetSerial; it stays null until the connection succeeds and is
     * passed to every card-data callback.
     */
    public String ReaderSerial = null;
    /**
     * Optional listener; each callback is skipped when it is null, and some error messages in
     * EMVStep1 are also shown only when it is set.
     */
    public WelberaReaderEvents Events = null;

    private final String TAG = "WelberaReader";
    /**
     * Challenge returned by GetRandom and consumed by ExternalAuth; Connect needs at least 16
     * bytes here before authenticating.
     */
    byte[] random = null;

    public WelberaReader(BluetoothDevice btDevice) {
        super(btDevice);
    }

    public static String bytesToHex(byte[] bytes) {
        return PMEngine.bytesToHex(bytes);
    }

    public static byte[] hexStringToByteArray(String s) throws DecoderException {
        return PMEngine.hexStringToByteArray(s);
    }

    //Подсчёт контрольной суммы пакета
    public static int CalculateCRC(byte[] buffer, int bufferLen) {
        // Reflected CRC-16 with polynomial 0x8408 and all bits set at the start, with no final
        // XOR; after each round the shift and mask keep crc within 16 bits.
        int crc = -1, poly = 0x8408;
        for (int i = 0; i < bufferLen; i++) {
            // Both branches give the byte's unsigned value 0..255; a negative byte such as 0xF0 is
            // masked to 240 rather than sign-extended.
            crc ^= (buffer[i] >= 0) ? ((short) buffer[i]) : (((short) buffer[i]) & 0xFF);
            for (int j = 0; j < 8; j++) {
                int check = ((crc >> 1) & 0x7FFF);
                if ((short) (crc & 0x01) == 1) {
                    crc = (check ^ poly) & 0xFFFF;
                } else {
                    crc = check & 0xFFFF;
                }
            }
        }

        // Swaps the two bytes of the result: a raw CRC of 0x1234 gives 0x12 + 0x34*256 = 0x3412,
        // so SendData, which writes the low byte first, puts 0x12 then 0x34 on the wire. With
        // bufferLen 0 the loop never runs and the result is -256.
        return (short) (crc % 256) * 256 + (short) (crc / 256);
    }

    protected void ConnectBluetoothDevice() throws IOException {
        // Uses the well-known Serial Port Profile UUID; connect() blocks until the link is up or
        // throws, and Connect reports that failure.
        this.CurrentSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        this.CurrentSocket.connect();

        this.OutputStream = this.CurrentSocket.getOutputStream();
        this.InputStream = this.CurrentSocket.getInputStream();
    }

    public void Connect() {
        try {
            ConnectBluetoothDevice();
        } catch (Exception ex) {
            ex.printStackTrace();
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
            return;
        }

        /* Внешняя аутентификация */
        random = null; // случайное число прошлой сессии не годится
        int i = 0;
        // Retries the challenge up to three times, stopping as soon as a reply of 16 or more bytes
        // arrives; a null response leaves random unchanged.
        while (i < 3 && (random == null || random.length < 16)) {
            GetRandom();
            i++;
        }
        if (random == null || random.length < 16) {
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
            return;
        }
        // ExternalAuth returns false only when the derived value is null; the reader's reply to
        // the auth command is read but not inspected.
        boolean res = ExternalAuth();
        if (res) {
            GetSerial();
        }
    }

    private void GetSerial() {
        CommandAPDU cmd = new CommandAPDU();
        cmd.setByCase(CommandAPDU.CommandCaseEnum.CASE_3);
        cmd.setByCLA(UByte.valueOf(0x7e));
        cmd.setByINS(UByte.valueOf(0x44));
        cmd.setByP1(UByte.valueOf(0x02));
        cmd.setByP2(UByte.valueOf(0x01));

        // Case 3 command with no data set; the reply payload is expected to hold the serial as
        // decimal ASCII text.
        SendData(new APDUHelper().PackCommandAPDU(cmd));

        byte[] data2 = new byte[0];
        Pair<byte[], byte[]> response = RecvData();
        if (response != null) {
            data2 = response.getValue1();
        }

        try {
            // An empty or null reply still reaches the parse, and the resulting
            // NumberFormatException is reported as a connection error below.
            if (!Arrays.toString(data2).isEmpty()) {
                // Parses the decimal text and stores it as lowercase hex, for example "255"
                // becomes "ff".
                ReaderSerial = Long.toHexString(Long.valueOf(new String(data2)));
                if (Events != null)
                    Events.ReaderReady();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
        }
    }

    /*Внешняя аутентификация*/
    private boolean ExternalAuth() {
        // ключ внешней аутентификации (заглушка)
        byte[] data = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

        // ThreeDes.decryptMode is given the fixed key bytes and the reader's random; a null result
        // aborts Connect with the connection error.
        byte[] enc = ThreeDes.decryptMode(data, this.random);
        if (enc == null) {
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
            return false;
        }

        CommandAPDU cmd = new CommandAPDU();
        cmd.setByCase(CommandAPDU.CommandCaseEnum.CASE_3);
        cmd.setByCLA(UByte.valueOf(0x80));
        cmd.setByINS(UByte.valueOf(0x13));
        cmd.setByP1(UByte.valueOf(0x00));
        cmd.setByP2(UByte.valueOf(0x00));
        // Lc is two bytes, high then low, so 0x00 0x10 announces the 16-byte value set as data
        // below.
        cmd.getByLc()[0] = UByte.valueOf(0x00);
        cmd.getByLc()[1] = UByte.valueOf(0x10);
        cmd.setStrData(UByte.valueOf(enc));

        SendData(new APDUHelper().PackCommandAPDU(cmd));

        RecvData();
        return true;
    }

    /*получаем случайное число для внешней аутентификации*/
    public void GetRandom() {
        CommandAPDU cmd = new CommandAPDU();
        cmd.setByCase(CommandAPDU.CommandCaseEnum.CASE_2);
        cmd.setByCLA(UByte.valueOf(0x80));
        cmd.setByINS(UByte.valueOf(0x14));
        cmd.setByP1(UByte.valueOf(0x00));
        cmd.setByP2(UByte.valueOf(0x00));
        // Le is two bytes, high then low, requesting 16 bytes, which matches the length Connect
        // checks for.
        cmd.getByLe()[0] = UByte.valueOf(0x00);
        cmd.getByLe()[1] = UByte.valueOf(0x10);

        SendData(new APDUHelper().PackCommandAPDU(cmd));

        Pair<byte[], byte[]> response = RecvData();
        if (response != null) {
            random = response.getValue1();
        }
    }

    /*Совершаем транзакцию: сначала пытаемся считать карту, ок/отказ в оплате затем отправляется через transactionResult*/
    public void StartTransaction(long transactionNumber) {
        EMVStep1(transactionNumber);
    }

    public String transactionResult(boolean status, String apdu) {
        String strApdu;
        // With no EMV data from the host, one of two fixed hex strings is sent depending on
        // status; otherwise the given hex is sent as is. Either way "00" is prefixed.
        if (apdu == null || apdu.equals("")) {
            if (BuildHelper.isDev) {
                Logger.Companion.d(TAG, " [transactionResult] emv_data not exists - sending to card generated success/unsuccess string");
            }
            if (status)
                strApdu = "00" + "8a023030";
            else
                strApdu = "00" + "8a025a33";
        } else {
            if (BuildHelper.isDev) {
                Logger.Companion.d(TAG, " [transactionResult] emv_data exists - sending to card as raw");
            }
            strApdu = "00" + apdu;
        }

        if (BuildHelper.isDev) {
            Logger.Companion.d(TAG, " strApdu: " + strApdu);
        }
        try {
            byte[] rawApdu = hexStringToByteArray(strApdu);
            // P2 0x02 marks this as the result step of the 0x41 command; EMVStep1 uses 0x00 for
            // the card read and 0x01 for the second chip block.
            Pair<byte[], byte[]> response = StartTransaction((byte) 0x02, rawApdu);
            if (response == null) {
                return null;
            }

            String data2Str = bytesToHex(response.getValue1());
            if (BuildHelper.isDev) {
                String data1Str = bytesToHex(response.getValue0());
                Logger.Companion.d(TAG, " transactionResult: data1: " + data1Str + " data2: " + data2Str);
            }
            // The connection is closed only when a reply arrived; on a null reply or a decode
            // error it stays open.
            Disconnect();

            // Drops the first three reply bytes (six hex characters) and returns the rest; a reply
            // of three bytes or fewer gives null.
            return data2Str.length() > 6 ? data2Str.substring(6) : null;

        } catch (DecoderException e) {
            e.printStackTrace();
            onErrorOccured("Ошибка чтения карты");
            return null;
        }
    }

    /**
     * Linear search of APDUParser.map by tag, returning the matching description or null when no
     * entry has that tag.
     */
    private String getFieldDescr(String tag) {
        int size = APDUParser.map.size();
        for (int i = 0; i < size; i++) {
            if (tag.equals(APDUParser.map.get(i).first)) {
                return APDUParser.map.get(i).second;
            }
        }
        return null;
    }

    /*1ый шаг работы с ридером - попытка считать карту*/
    private void EMVStep1(long transactionNumber) {
        String transactionNumberStr = Long.toString(transactionNumber);
        int i = transactionNumberStr.length();
        String zerros = "";
        // Left-pads the number with zeros to 12 digits, for example 42 becomes "000000000042";
        // longer numbers are left as they are.
        while (i < 12) {
            zerros += "0";
            i++;
        }
        transactionNumberStr = zerros + transactionNumberStr;
        // Drops the century, giving yyMMddHHmmss, so the message is "3C" + 12 digits + 12 digits +
        // "00", 28 hex characters or 14 bytes.
        String timeStr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()).substring(2);

        String tlvTxInfo1 = "3C";
        String tlvTxInfo2 = "00";
        String strApdu = tlvTxInfo1 + transactionNumberStr + timeStr + tlvTxInfo2;
        if (BuildHelper.isDev) {
            Logger.Companion.d(TAG, " Reader start transaction: " + strApdu);
        }

        try {
            byte[] rawApdu = hexStringToByteArray(strApdu);
            Pair<byte[], byte[]> response = StartTransaction((byte) 0x00, rawApdu);
            if (response == null) {
                return;
            }
            // Status byte 0x90 means a card was read; the first payload byte selects stripe (0),
            // chip (1) or contactless (2), and any other value does nothing.
            if (response.getValue0()[0] == (byte) 0x90) {
                byte[] data2 = response.getValue1();
                if (data2 == null || data2.length == 0) {
                    onErrorOccured("Ошибка чтения карты");
                    return;
                }
                if (BuildHelper.isDev) {
                    Logger.Companion.d(TAG, " EMV Result Code: " + bytesToHex(data2));
                }

                switch (data2[0]) {
                    case 0: { //magcard
                        if (BuildHelper.isDev) {
                            Logger.Companion.d(TAG, "PMCore Card type: magcard");
                        }
                        String str2 = bytesToHex(data2);
                        if (str2.length() < 8) {
                            onErrorOccured("Ошибка чтения карты");
                            return;
                        }
                        // Skips the first four payload bytes (eight hex characters) and appends
                        // "9000"; a payload of exactly four bytes yields just "9000".
                        String magStr = str2.substring(8, str2.length());//обрезка невалидных данных
                        magStr += "9000";
                        if (BuildHelper.isDev) {
                            Logger.Companion.d(TAG, " MagCard: " + magStr);
                        }
                        Disconnect();

                        if (Events != null)
                            Events.MagDataReceived(ReaderSerial, magStr);
                        break;
                    }
                    case 1: // emv
                    case 2: { //paypass
                        CardTypes tp = CardTypes.EMV;
                        if (data2[0] == 2)
                            tp = CardTypes.PayPass;

                        if (data2.length < 4) {
                            onErrorOccured("Ошибка чтения карты");
                            return;
                        }

                        // Bytes 2 and 3 hold the chip data length, high byte first; getShort is
                        // signed, so a value of 0x8000 or more comes out negative.
                        ByteBuffer bb = ByteBuffer.allocate(2);
                        bb.order(ByteOrder.BIG_ENDIAN);
                        bb.put(data2[2]); //байты 2-3 - длина ДАННЫХ emv тэгов без 0x9000 и длины
                        bb.put(data2[3]);
                        int icDataLength = bb.getShort(0);
                        // A zero length is treated as a declined payment, but only when a listener
                        // is set.
                        if (icDataLength == 0 && Events != null) {
                            onErrorOccured("В платеже отказано.");
                            return;
                        }
                        if (BuildHelper.isDev) {
                            Logger.Companion.d(TAG, "PMCore icDataLenght: " + icDataLength);
                        }

                        // Rounds the length up to a multiple of 8, for example 13 + 7 = 20 and 20
                        // / 8 * 8 = 16; the check below rejects a payload longer than that padded
                        // size.
                        icDataLength += 7; // дополняем до 8
                        int alignedLength = (icDataLength / 8) * 8; //дополняем до 8
                        if (icDataLength < 0 || data2.length - 4 > alignedLength) {
                            onErrorOccured("Ошибка чтения карты");
                            return;
                        }
                        byte data1[] = new byte[alignedLength]; ///здесь будем хранить данные без 0x9000 и длины
                        // The copy fills the buffer from the start and any padding bytes after it
                        // remain zero.
                        System.arraycopy(data2, 4, data1, 0, data2.length - 4); // 4- два байта 0x9000 и два - длина EMV данных

                        String data1Str = bytesToHex(data1);
                        if (BuildHelper.isDev) {
                            Logger.Companion.d(TAG, " ICEData1: " + data1Str);
                        }
                        // Second request, with no data, fetches the next chip block; a reply
                        // without 0x90 ends the flow silently.
                        response = StartTransaction((byte) 0x01, null);

                        if (response == null || response.getValue0()[0] != (byte) 0x90) {
                            return;
                        }

                        byte data3[] = response.getValue1();
                        if (data3 == null || data3.length < 2) {
                            onErrorOccured("Ошибка чтения карты");
                            return;
                        }
                        // Same zero padding to a multiple of 8 for the second block after dropping
                        // its first two bytes, for example 12 bytes leave 10, padded to 16.
                        alignedLength = ((data3.length - 2 + 7) / 8) * 8;
                        byte data4[] = new byte[alignedLength]; ///здесь будем хранить данные без 0x9000
                        System.arraycopy(data3, 2, data4, 0, data3.length - 2);//скопировали без 0x9000 (2 байта)
                        String data2Str = bytesToHex(data4);
                        if (BuildHelper.isDev) {
                            Logger.Companion.d(TAG, " ICEData2 " + data2Str);
                        }

                        if (Events != null)
                            Events.ICEDataReceived(ReaderSerial, data1Str, data2Str, tp, null);
                        break;
                    }
                }
            } else {
                // Maps known failure statuses to user messages, again only when a listener is set;
                // any other status ends without a report.
                switch (response.getValue0()[0]) {
                    case (byte) 0x6f: {
                        if (Events != null)
                            onErrorOccured("Операция отменена.");
                        break;
                    }
                    case (byte) 0x92: {
                        if (Events != null)
                            onErrorOccured("Время ожидания карты истекло.");
                        break;
                    }
                    case (byte) 0x93: {
                        if (Events != null)
                            onErrorOccured("Ошибка чтения магнитной полосы карты, попробуйте ещё раз.");
                        break;
                    }
                    case (byte) 0x71: {
                        if (Events != null)
                            onErrorOccured("Ошибка чтения чипа карты, попробуйте ещё раз.");
                        break;
                    }
                }
            }
        } catch (DecoderException e) {
            e.printStackTrace();
            onErrorOccured("Ошибка чтения карты");
        }
    }

    /*Начинам транзакцию*/
    private Pair<byte[], byte[]> StartTransaction(byte p2, byte[] data) {
        CommandAPDU cmd = new CommandAPDU();
        cmd.setByCase(CommandAPDU.CommandCaseEnum.CASE_3);
        cmd.setByCLA(UByte.valueOf(0x7e));
        cmd.setByINS(UByte.valueOf(0x41));
        // P1 carries the supported-card mask from GetSupportedCards and P2 the transaction step
        // chosen by the caller.
        cmd.setByP1(UByte.valueOf(GetSupportedCards()));
        cmd.setByP2(UByte.valueOf(p2));

        if (data != null) {
            // Lc is written high byte first; only the low 16 bits of the length are kept. With
            // null data no Lc or data is set.
            cmd.getByLc()[1] = UByte.valueOf(data.length & 0xFF);
            cmd.getByLc()[0] = UByte.valueOf((data.length & 0xFF00) >> 8);
            cmd.setStrData(UByte.valueOf(data));
        }

        SendData(new APDUHelper().PackCommandAPDU(cmd));

        return RecvData();
    }

    private byte GetSupportedCards() {
        // Evaluates to 0xC3.
        return (byte) (1 | 2 | (1 << 7) | (1 << 6));
    }

    /*Посылаем данные на ридер*/
    private void SendData(byte[] data) {
        Byte[] buf = new Byte[data.length];

        for (int i = 0; i < buf.length; i++) {
            buf[i] = data[i];
        }

        ArrayList<Byte> _rawBuffer = new ArrayList<>();
        // Frame layout: AA 55, payload length low byte then high byte, payload, then the two CRC
        // bytes; a 6-byte APDU gives AA 55 06 00, the six bytes, and the CRC.
        _rawBuffer.add((byte) 0xaa);
        _rawBuffer.add((byte) 0x55);
        _rawBuffer.add((byte) (buf.length & 0xFF));
        _rawBuffer.add((byte) ((buf.length & 0xFF00) >> 8));
        _rawBuffer.addAll(Arrays.asList(buf));

        // The CRC covers only the APDU bytes, not the header or length.
        short crc = (short) CalculateCRC(data, data.length);

        _rawBuffer.add((byte) (crc & 0xFF));
        _rawBuffer.add((byte) ((crc & 0xFF00) >> 8));

        byte[] rawBuffer = new byte[_rawBuffer.size()];

        for (int i = 0; i < rawBuffer.length; i++) {
            rawBuffer[i] = _rawBuffer.get(i);
        }

        try {
            // A failed write is only printed; the caller still goes on to wait for a reply in
            // RecvData.
            OutputStream.write(rawBuffer);
            if (BuildHelper.isDev) {
                Logger.Companion.d(TAG, " Sent: " + bytesToHex(rawBuffer));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Disconnect() {
        Logger.Companion.d(TAG, " disconnecting");
        // Closes output, input, then the socket; an IOException from an earlier close skips the
        // later ones.
        try {
            if (OutputStream != null) {
                OutputStream.close();
            }
            if (InputStream != null) {
                InputStream.close();
            }
            if (CurrentSocket != null) {
                CurrentSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*Получаем данные от ридера, парсим их несмотря ни на что*/
    private Pair<byte[], byte[]> RecvData() {
        try {
            // readFully blocks until each part is complete or throws EOFException at end of
            // stream, which the catch below reports as a lost connection.
            DataInputStream in = new DataInputStream(InputStream); // кадр может прийти частями
            byte[] buffPrefix = new byte[4];

            in.readFully(buffPrefix);

            // Bytes 2 and 3 are the length, low byte first, and it counts the payload plus the two
            // status bytes; the first two prefix bytes are not checked.
            short length = (short) (((short) buffPrefix[3] & (short) 0xff) * 256 + ((short) buffPrefix[2] & (short) 0xff));

            // Lengths below 2 cannot hold the status code, and a length of 0x8000 or more turns
            // negative in the short cast, so both return null.
            if (length < 2) {
                return null;
            }

            // With length 5, this reads 3 payload bytes, 2 status bytes and 2 trailing bytes, 11
            // bytes in all after the prefix.
            byte[] buf = new byte[length - 2];
            byte buffCode[] = new byte[2];
            byte buffUnk[] = new byte[2];

            in.readFully(buf);
            in.readFully(buffCode);
            in.readFully(buffUnk);

            if (BuildHelper.isDev) {
                Logger.Companion.d(TAG, " Received: " + bytesToHex(buf));
                Logger.Companion.d(TAG, " Code: " + bytesToHex(buffCode));
                Logger.Companion.d(TAG, " Unk: " + bytesToHex(buffUnk));
            }
            // Value0 is the two status bytes (callers test its first byte against 0x90) and Value1
            // is the payload; the trailing bytes are only logged.
            return new Pair<>(buffCode, buf);

        } catch (IOException e) {
            e.printStackTrace();
            onErrorOccured("Соединение с Pin-Pad'ом разорвано.");
        }

        return null;
    }

}
