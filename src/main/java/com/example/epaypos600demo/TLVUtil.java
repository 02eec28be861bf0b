/*
 * Builds tag-length-value elements as hex strings. The length field is one byte below 128, 0x81
 * plus one byte for 128 to 255, and 0x82 plus two bytes from 256 up. The two string variants take
 * the tag and value already hex-encoded and insert the encoded length between them. The byte
 * variant joins raw tag, length and value, then hex-encodes the whole element. Invalid or empty
 * values yield an empty string, except that getHexTLV1 encodes an empty value as length zero.
 */
package com.example.epaypos600demo;

import android.text.TextUtils;

import java.nio.ByteBuffer;

public class TLVUtil {


    /**
     * Returns an empty string when data is empty or has an odd number of characters, because the
     * length is counted as data.length()/2 bytes; the tag is prepended exactly as given.
     */
    public static String getHexTLV(String hexTLV, String data) {

        String TLVData = "";

        if(TextUtils.isEmpty(data))
        {
            return TLVData;
        }

        if(data.length() % 2 != 0)
        {
            //格式不对，不是hex字符串
            return TLVData;
        }

        int length = data.length() / 2;

        byte[] lenData = null;
        // Example: 300 hex characters give length 150, which takes the 0x81 branch and encodes as
        // bytes 0x81 0x96; 600 characters give 300, encoded as 0x82 0x01 0x2C.
        if(length >= 256)  //0x100
        {
            lenData = new byte[3];
            lenData[0] = (byte) 0x82;
            lenData[1] = (byte) ((length & 0xFF00) >> 8);
            lenData[2] = (byte) (length & 0xFF);
        }
        else if(length >= 128)  //0x80
        {
            lenData = new byte[2];
            lenData[0] = (byte) 0x81;
            lenData[1] = (byte) (length & 0xFF);
        }
        else if(length > 0)
        {
            lenData = new byte[1];
            lenData[0] = (byte) (length & 0xFF);
        }
        else
        {
            return TLVData;
        }

        TLVData = hexTLV + FTStrUtil.toHexString(lenData) + data;

        return TLVData;
    }

    /**
     * Same as getHexTLV, except that a null or empty value yields the tag followed by a zero
     * length "00" instead of an empty string.
     */
    public static String getHexTLV1(String hexTLV, String data) {
        String TLVData = "";

        if(TextUtils.isEmpty(data))
        {
            TLVData = hexTLV + "00";
            return TLVData;
        }

        if(data.length() % 2 != 0)
        {
            //格式不对，不是hex字符串
            return TLVData;
        }

        int length = data.length() / 2;

        byte[] lenData = null;
        if(length >= 256)  //0x100
        {
            lenData = new byte[3];
            lenData[0] = (byte) 0x82;
            lenData[1] = (byte) ((length & 0xFF00) >> 8);
            lenData[2] = (byte) (length & 0xFF);
        }
        else if(length >= 128)  //0x80
        {
            lenData = new byte[2];
            lenData[0] = (byte) 0x81;
            lenData[1] = (byte) (length & 0xFF);
        }
        else if(length > 0)
        {
            lenData = new byte[1];
            lenData[0] = (byte) (length & 0xFF);
        }
        else
        {
            return TLVData;
        }

        TLVData = hexTLV + FTStrUtil.toHexString(lenData) + data;

        return TLVData;
    }

    /**
     * Works on raw bytes: a null or empty value returns an empty string, while tag must be
     * non-null because its length sizes the buffer.
     */
    public static String getTLVData(byte[] tag, byte[] data) {
        String TLVData = "";
        if(null == data || data.length <= 0)
        {
            return  TLVData;
        }

        int dataLen = data.length;
        byte[] lendSection;
        if(dataLen >= 256)  //0x100
        {
            lendSection = new byte[3];
            lendSection[0] = (byte) 0x82;
            lendSection[1] = (byte) ((dataLen & 0xFF00) >> 8);
            lendSection[2] = (byte) (dataLen & 0xFF);
        }
        else if(dataLen >= 128)  //0x80
        {
            lendSection = new byte[2];
            lendSection[0] = (byte) 0x81;
            lendSection[1] = (byte) (dataLen & 0xFF);
        }
        else if(dataLen > 0)
        {
            lendSection = new byte[1];
            lendSection[0] = (byte) (dataLen & 0xFF);
        }
        else
        {
            return  TLVData;
        }
        // The buffer is sized exactly to tag, length and value, so array() returns the complete
        // element with no trailing bytes.
        ByteBuffer totalData = ByteBuffer.allocate(tag.length + lendSection.length + data.length);
        totalData.put(tag);
        totalData.put(lendSection);
        totalData.put(data);

        TLVData = FTStrUtil.toHexString(totalData.array());

        return TLVData;
    }
}
