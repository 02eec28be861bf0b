/*
 * Talks to a Bluetooth reader over an RFCOMM socket using framed packets. SendData wraps bytes as
 * 0xAA 0x55, a little-endian length, the payload and a CRC; RecvData reads one reply frame and
 * splits it into a 2-byte code and its data. ConnectBluetoothDevice must run first to open the
 * socket and streams, after which send_string and ExternalAuth each send one frame and wait for
 * one reply. When the shared auth flag is set, send_string keeps the reply data in random, which
 * ExternalAuth later decrypts and sends back, so the two calls must come in that order.
 */
package ru.elsatra.PMCore.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import bluetooth.APDUHelper;
import bluetooth.CommandAPDU;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.javatuples.Pair;
import org.joou.payme.UByte;

import ru.elsatra.PMCore.Devices.Readers.Welbera.ThreeDes;
import ru.elsatra.PMCore.Helpers.BuildHelper;

public class SendBluetoothCommand {
    protected OutputStream OutputStream;
    protected InputStream InputStream;
    protected BluetoothSocket CurrentSocket;
    protected BluetoothDevice device;
    /**
     * Static, so the flag is shared by every instance rather than held per device.
     */
    static boolean auth;
    /**
     * Reply data saved by send_string while auth is set; it is the input to ExternalAuth.
     */
    private byte[] random = null;

    public SendBluetoothCommand(BluetoothDevice device) {
        this.device = device;
    }

    public void setAuth(boolean auth) {
        SendBluetoothCommand.auth = auth;
    }

    public boolean getAuth() {
        return auth;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    private String bytesToHex(byte[] bytes) {
        return new String(Hex.encodeHex(bytes));
    }

    /**
     * Reads one reply frame as a (code, data) pair, or returns null on a short length or an I/O
     * error. The header's last two bytes carry the length low byte first: ?? ?? 05 00 gives 5,
     * meaning three data bytes, then two code bytes, then two CRC bytes. The CRC is read to
     * consume the frame and is only logged.
     */
    private Pair<byte[], byte[]> RecvData() {
        try {
            short len;
            byte[] head;
            byte[] data;
            byte[] code;
            byte[] crc;

            // the link may deliver a frame in pieces, so each part is read in full
            DataInputStream in = new DataInputStream(InputStream);
            head = new byte[4];
            in.readFully(head);

            // Built in a short, so a high byte of 0x80 or more gives a negative length, which the
            // check below also turns away.
            len = (short)(((short)(head[3] & 0xff) * 256) + (short)(head[2] & 0xFF));

            // the length covers the data plus the 2-byte code
            if(len < 2)
                return null;

            data = new byte[len - 2];
            code = new byte[2];
            crc = new byte[2];

            in.readFully(data);
            in.readFully(code);
            in.readFully(crc);

            if(BuildHelper.isDev) Log.d(LogTag, " Received: " + bytesToHex(data) + " " + bytesToHex(code) + " " + bytesToHex(crc));

            return new Pair(code, data);
        }
        catch(IOException exc) {
            exc.printStackTrace();
        }

        return null;
    }

    /**
     * Opens the RFCOMM socket for the given service UUID and caches its streams; on failure it
     * only logs, so the stream fields keep their previous values.
     */
    public void ConnectBluetoothDevice(String UUID) {
        try {
            CurrentSocket = device.createInsecureRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
            CurrentSocket.connect();

            OutputStream = CurrentSocket.getOutputStream();
            InputStream = CurrentSocket.getInputStream();
        } catch (IOException exc) {
            Log.e(LogTag, exc.getMessage());
        }
    }

    private final static String LogTag = "SendBluetoothCommand";

    /**
     * Sends one hex command and returns the reply as "code data" in hex, or an empty string if no
     * frame arrives. The first four characters of value are dropped before decoding. A failed send
     * disconnects, but the receive is still tried; an exception while receiving also disconnects.
     */
    public String send_string(String value) {
        try {
            byte[] result;
            result = hexStringToByteArray(value.substring(4));
            SendData(result);
            if(BuildHelper.isDev) Log.d("send_string", " Send: " + value);
        }
        catch (Exception ignored) {
            Disconnect();
        }

        try {
            Pair<byte[], byte[]> RecvData = RecvData();

            if(RecvData != null) {
                // Captures the reply data for the next ExternalAuth call.
                if(getAuth()) {
                    random = RecvData.getValue1();
                }
                if(BuildHelper.isDev) Log.d(LogTag, bytesToHex(RecvData.getValue0()) + " " + bytesToHex(RecvData.getValue1()));
                return bytesToHex(RecvData.getValue0()) + " " + bytesToHex(RecvData.getValue1());
            }
            else Log.d("send_string", " Not receive data");
        }
        catch (Exception exc) {
            Log.e("send_string", exc.getMessage());
            Disconnect();
        }
        return "";
    }

    /**
     * Frames and writes data: three bytes d0 d1 d2 go out as AA 55 03 00 d0 d1 d2 followed by two
     * CRC bytes. Only the low 16 bits of the length fit the header. Write errors are printed, not
     * thrown, so callers still go on to read a reply.
     */
    private void SendData(byte[] data) {
        // Boxed copy so the payload can be appended through Arrays.asList.
        Byte[] bdata = new Byte[data.length];
        for(int i = 0; i < bdata.length; i++)
            bdata[i] = data[i];
        ArrayList<Byte> exbuff = new ArrayList<Byte>();
        byte[] b;
        short crc;

        exbuff.add((byte)0xAA);
        exbuff.add((byte)0x55);
        exbuff.add((byte)(bdata.length & 0xFF));
        exbuff.add((byte)((bdata.length & 0xFF00) >> 8));
        exbuff.addAll(Arrays.asList(bdata));

        // The CRC covers only the payload, not the AA 55 marker or the length bytes.
        crc = (short)CalculateCRC(data, data.length);

        exbuff.add((byte)(crc & 0xFF));
        exbuff.add((byte)((crc & 0xFF00) >> 8));

        b = new byte[exbuff.size()];

        for(int i = 0; i < b.length; i++)
            b[i] = exbuff.get(i);

        try {
            OutputStream.write(b);
            if(BuildHelper.isDev) Log.d(LogTag, " Sent: " + bytesToHex(b));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CRC-16 over the first len bytes with the reflected polynomial 0x8408, no final XOR; the
     * start value becomes 0xFFFF after the first bit step. The result has its two bytes swapped: a
     * raw 0x1234 returns 0x3412, which SendData writes as 0x12 then 0x34.
     */
    public static int CalculateCRC(byte[] bytes, int len) {
        int tmp, crc = -1;

        for(int i = 0; i < len; i++) {
            // Masks negative bytes to 0..255 so sign bits don't spread into the register.
            crc ^= ((bytes[i] < 0) ? (short)((short)bytes[i] & 0xFF) : (short)bytes[i]);

            for(int j=0; j < 8 ; j ++) {
                tmp = (crc >> 1) & 0x7FFF;

                if((short)(crc & 0x1) == 1)
                    tmp ^= 0x8408;

                crc = tmp & 0xFFFF;
            }
        }

        return (((short)(crc % 256) << 8) | ((short)(crc / 256)));
    }

    /**
     * Decrypts the stored random with ThreeDes and sends it back as a case-3 APDU (CLA 0x80, INS
     * 0x13, Lc of 16), returning the reply as "code data" in hex. Returns an empty string if
     * decryption gives null or no reply arrives; unlike send_string, it does not disconnect on
     * error.
     */
    public String ExternalAuth() {
        byte[] secretKey = new byte[] {
                (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00
        };

        byte[] cyfraRandom;

        cyfraRandom = ThreeDes.decryptMode(secretKey, random);

        if(cyfraRandom == null) {
            return "";
        }

        CommandAPDU ca = new CommandAPDU();
        ca.setByCase(CommandAPDU.CommandCaseEnum.CASE_3);
        ca.setByCLA(UByte.valueOf(0x80));
        ca.setByINS(UByte.valueOf(0x13));
        ca.setByP1(UByte.valueOf(0x00));
        ca.setByP2(UByte.valueOf(0x00));
        ca.setByLc(new UByte[] { UByte.valueOf(0x00), UByte.valueOf(16) });
        ca.setStrData(UByte.valueOf(cyfraRandom));

        APDUHelper aph = new APDUHelper();
        SendData(aph.PackCommandAPDU(ca));

        try {
            Pair<byte[], byte[]> RecvData = RecvData();
            if(RecvData != null) {
                if(BuildHelper.isDev) Log.d(LogTag, bytesToHex(RecvData.getValue0()) + " " + bytesToHex(RecvData.getValue1()));
                return bytesToHex(RecvData.getValue0()) + " " + bytesToHex(RecvData.getValue1());
            }

        } catch (Exception exc) {
            Log.e(LogTag, "send_string " + exc.getMessage());
        }
        return "";
    }

    /**
     * Closes the output stream, then the input stream, then the socket; an IOException ends the
     * sequence and is logged only in dev builds. The fields keep their references.
     */
    public void Disconnect() {
        if(BuildHelper.isDev) Log.d(LogTag, " disconnecting");
        try {
            if (OutputStream != null)
                OutputStream.close();
            if (InputStream != null)
                InputStream.close();
            if (CurrentSocket != null)
                CurrentSocket.close();
        }
        catch (IOException exc) {
            if(BuildHelper.isDev) Log.e(LogTag, exc.getMessage());
        }
    }

    /**
     * Throws DecoderException on an odd-length string or non-hex characters.
     */
    public static byte[] hexStringToByteArray(String value) throws DecoderException {
        return Hex.decodeHex(value.toCharArray());
    }
}
