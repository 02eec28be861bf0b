package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

import java.util.ArrayList;
import java.util.List;

public class TlvUtils {

    /**
     * Splits hex text into the BER-TLV records it holds, one level deep. A tag whose first byte
     * ends in 1F goes on while bytes have bit 0x80 set; a length byte 0x81 or 0x82 is followed by
     * one or two length bytes. Stops at a record that runs past the end.
     * Example: "9F02060000000001005A0812345678" gives 9F02 = 000000000100 and 5A cut short (dropped).
     */
    public static List<Tlv> builderTlvList(String hexString) {
        List<Tlv> tlvs = new ArrayList<Tlv>();
        int position = 0;
        while (position + 4 <= hexString.length()) {
            // tag
            int start = position;
            int b = Integer.parseInt(hexString.substring(position, position + 2), 16);
            position += 2;
            if ((b & 0x1F) == 0x1F) {
                do {
                    if (position + 2 > hexString.length())
                        return tlvs;
                    b = Integer.parseInt(hexString.substring(position, position + 2), 16);
                    position += 2;
                } while ((b & 0x80) == 0x80);
            }
            String tag = hexString.substring(start, position);

            // length
            if (position + 2 > hexString.length())
                return tlvs;
            int len = Integer.parseInt(hexString.substring(position, position + 2), 16);
            position += 2;
            if (len > 0x80) {
                int count = len & 0x7F;
                if (position + count * 2 > hexString.length())
                    return tlvs;
                len = Integer.parseInt(hexString.substring(position, position + count * 2), 16);
                position += count * 2;
            }

            // value
            if (position + len * 2 > hexString.length())
                return tlvs;
            tlvs.add(new Tlv(tag, hexString.substring(position, position + len * 2)));
            position += len * 2;
        }
        return tlvs;
    }
}
