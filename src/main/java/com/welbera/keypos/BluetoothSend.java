/*
 * Wraps a payload in a link frame and unwraps it again. The frame is 0xAA 0x55, a two-byte payload
 * length, the payload, then a two-byte CRC over the payload only. OnSend builds the frame;
 * parseData checks its length and CRC and throws CommException 0xFFFF on any mismatch.
 */
package com.welbera.keypos;

import android.util.Log;

import com.welbera.api.util.Util;
import com.welbera.bluetooth.exception.CommException;

public class BluetoothSend {

    /**
     * 组包
     */
    public static byte[] OnSend(byte[] data) {
        // Null input returns null instead of a frame. Example: a 3-byte payload gives a 9-byte
        // frame with length field 3 and the CRC in bytes 7 and 8.
        byte[] sendData = null;
        if (data != null) {
            sendData = new byte[data.length + 2 + 4];
            byte head1 = (byte) 0xaa;
            byte head2 = (byte) 0x55;
            sendData[0] = head1;
            sendData[1] = head2;
            int data_realen = sendData.length - 2 - 4;// 真实数据长度
            byte crc[];
            sendData[2] = Util.getNumLow(data_realen);
            sendData[3] = Util.getNumHigh(data_realen);
            System.arraycopy(data, 0, sendData, 4, data.length);

            int Crc = CalculateCRC(data, data.length);
            crc = new byte[2];
            crc[0] = Util.getNumLow(Crc);
            crc[1] = Util.getNumHigh(Crc);
            sendData[sendData.length - 2] = crc[0];
            sendData[sendData.length - 1] = crc[1];
            Log.i("BluetoothSend", "onSend frame bluetooth " + Util.BytesToString(sendData));

        }

        return sendData;
    }

    /**
     * 拆包
     */
    public static byte[] parseData(byte[] data) throws CommException {
        if (data == null || data.length < 2 + 2 + 2) {
            throw new CommException(0xFFFF);
        }
        Log.i("BluetoothSend", "onreceive frame " + Util.BytesToString(data));

        // Byte 3 is the first argument to getInteger and byte 2 the second, mirroring the order
        // OnSend writes them.
        int length = Util.getInteger(data[3], data[2]);
        Log.i("BluetoothSend", ":" + length);
        // Bytes beyond length + 6 are tolerated, but the CRC is still taken from the last two
        // bytes of the whole array.
        if (length < 0 || length > data.length - 2 - 2 - 2) {
            throw new CommException(0xFFFF);
        }
        byte[] receive = new byte[length];
        try {
            System.arraycopy(data, 4, receive, 0, receive.length);
        } catch (Exception e) {
            throw new CommException(0xFFFF);
        }

        int crc16 = Util.getInteger(data[data.length - 1], data[data.length - 2]);
        int crc = CalculateCRC(receive, receive.length);
        if (crc16 != crc) {
            Log.i("BluetoothSend", "crc \u93cd\uffe0\u7359\u9351\u6d2a\u654a\u951b\u4f8a\u7d12");
            throw new CommException(0xFFFF);
        }
        return receive;
    }

    /**
     * Bitwise CRC-16 with the register preset to all ones and the reflected polynomial 0x8408,
     * shifting right one bit per step; negative bytes are masked to 0..255 before the XOR.
     */
    private static int CalculateCRC(byte[] data, int dataLen) {
        // 初始化CRC累加器
        int CrcReg = -1;
        short id, ih_val = 0x08;
        for (int i = 0; i < dataLen; i++) {
            if (data[i] < 0) {
                CrcReg ^= data[i] & 0x00ff;
            } else {
                CrcReg ^= data[i];
            }
            for (int j = 0; j < ih_val; j++) {
                id = (short) (CrcReg & 0x01);
                CrcReg = CrcReg >> 1;
                CrcReg = CrcReg & 0x7fff;
                if (id == 1) {
                    CrcReg ^= 0x8408;
                }
                CrcReg = CrcReg & 0xffff;
            }
        }
        // 交换CRC
        short hu, lu;
        // Swaps the register's two bytes, e.g. 0x1234 becomes 0x3412.
        hu = (short) (CrcReg % 256);
        lu = (short) (CrcReg / 256);
        CrcReg = hu;
        CrcReg = CrcReg << 8;
        CrcReg |= lu;
        return CrcReg;
    }

}
