/*
 * Turns a card-read reply into multi-line text for magnetic-stripe cards, whose first byte is 0;
 * any other first byte yields an empty string. Fields are read in order: 3-byte service code,
 * length-prefixed track data, length-prefixed holder name, length-prefixed card number and a
 * 4-byte expiry date. The shared TransData.encryptedMode, set when the command was sent, decides
 * how the track length is read.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK;

import com.welbera.api.util.Util;

import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.TransData;

public class DataParse
{
    public static String parseCardData(byte data[])
    {
        byte tmpData[];
        String ret = "";
        if (data[0] == 0)//magnetic card
        {
            ret += "is magcard\n";
            int offset = 1;
            // service code
            tmpData = new byte[3];
            System.arraycopy(data, offset, tmpData, 0, 3);
            offset += 3;
            // new String decodes these bytes with the platform default charset.
            ret += "service code = " + new String(tmpData) + "\n";
            // track data
            int length = data[offset++] & 0xFF;
            if ((TransData.encryptedMode & 0x40) == 0x40)//is hex string
            {
                length = length / 2;
            }
            if (length < 0)
                length += 256;
            // True only when every bit above bit 6 is set, as after ChooseSubcommand ORs
            // 0xffffff80 into the mode.
            if ((TransData.encryptedMode & ~(0x7f)) == -128)
            {
                // encrypted data is padded to a multiple of 8 bytes
                length += 7;
                // Rounds up to a multiple of 8: 20 becomes 27, then 24.
                length = (length / 8) * 8;
                tmpData = new byte[length];
                System.arraycopy(data, offset, tmpData, 0, tmpData.length);
                offset += length;
                ret += "encrypted track data:" + Util.BytesToString(tmpData) + "\n";
            }
            else
            {
                // An empty field is skipped. A field that would run past the end stops parsing and
                // returns the text so far with an out-of-range note.
                if (length == 0)
                {
                    offset += 0;
                }
                else if (offset + length > data.length)
                {
                    ret += "data out of range\n";
                    return ret;
                }
                else
                {
                    tmpData = new byte[length];
                    System.arraycopy(data, offset, tmpData, 0, tmpData.length);
                    offset += length;
                    ret += "track2:" + new String(tmpData) + "\n";
                }
            }
            // owner name
            length = data[offset++];
            if (length < 0)
                length += 256;
            if (length == 0)
            {
                offset += 0;
            }
            else if (offset + length > data.length)
            {
                ret += "data out of range\n";
                return ret;
            }
            else
            {
                tmpData = new byte[length];
                System.arraycopy(data, offset, tmpData, 0, tmpData.length);
                offset += length;
                ret += "owner's name:" + new String(tmpData) + "\n";
            }
            // card number
            length = data[offset++];
            if (length < 0)
                length += 256;
            if (length == 0)
            {
                offset += 0;
            }
            else if (offset + length > data.length)
            {
                ret += "data out of range\n";
                return ret;
            }
            else
            {
                tmpData = new byte[length];
                System.arraycopy(data, offset, tmpData, 0, tmpData.length);
                offset += length;
                ret += "card number:" + new String(tmpData) + "\n";
            }
            // expire date
            tmpData = new byte[4];
            System.arraycopy(data, offset, tmpData, 0, tmpData.length);

            ret += "expire date:" + new String(tmpData) + "\n";
        }
        return ret;
    }
}
