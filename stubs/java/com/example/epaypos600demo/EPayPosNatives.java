// Stand-in for the closed native library libepaypos600_api.so (the JNI class EPayPosNatives of the Feitian Pos600 demo), which can't be had.
package com.example.epaypos600demo;

import com.zenlevex.epaypos.sdk.api.FTPosUserErrCode;

/**
 * TLV helpers of the Pos600 demo library, as plain static Java methods.
 */
public class EPayPosNatives {

    /**
     * ISO 7816 status word "referenced data not found", returned when the tag is not in the data.
     */
    public static final int TLV_TAG_NOT_FOUND = 0x6A88;

    /**
     * Searches the BER-TLV data data[0..dataLen) for tag (its full encoding, e.g. {0x1F, 0x7F} or
     * {(byte) 0x8E}), also inside constructed templates. On a hit the value is copied to valueOut,
     * valueLen[0] is set to its length, valueOffset[0] (when given) to its offset in data, and 0 is
     * returned. valueLen[0] is output only; valueOut's size is the limit. 0x00 and 0xFF bytes
     * between objects are padding, so zero-filled space after the data ends the search. Returns
     * TLV_TAG_NOT_FOUND on a miss, or an FTPosUserErrCode value for bad arguments or a value
     * larger than valueOut.
     *
     * @param group TLV group of the demo library; the search does not depend on it
     */
    public static int native_TLVFindGetDataPtr(byte group, byte[] data, int dataLen, byte[] tag,
                                               int[] valueOffset, int[] valueLen, byte[] valueOut) {
        if (data == null || tag == null || tag.length == 0 || valueLen == null || valueOut == null
                || dataLen < 0) {
            return FTPosUserErrCode.SCARD_E_INVALID_PARAMETER;
        }

        int[] found = find(data, 0, Math.min(dataLen, data.length), tag);
        if (found == null) {
            return TLV_TAG_NOT_FOUND;
        }

        int offset = found[0];
        int length = found[1];
        if (length > valueOut.length) {
            return FTPosUserErrCode.SCARD_E_INSUFFICIENT_BUFFER;
        }
        System.arraycopy(data, offset, valueOut, 0, length);
        valueLen[0] = length;
        if (valueOffset != null && valueOffset.length > 0) {
            valueOffset[0] = offset;
        }
        return FTPosUserErrCode.SCARD_S_SUCCESS;
    }

    /**
     * Returns {value offset, value length} of the first object with the tag in data[start..end),
     * depth first, or null. Data that does not parse ends the search at that point.
     */
    private static int[] find(byte[] data, int start, int end, byte[] tag) {
        int pos = start;
        while (pos < end) {
            int b = data[pos] & 0xFF;
            if (b == 0x00 || b == 0xFF) {
                pos++;
                continue;
            }

            // Tag: a first byte with all of bits 1-5 set is followed by bytes whose bit 8 says
            // another one follows.
            int tagStart = pos;
            boolean constructed = (b & 0x20) != 0;
            pos++;
            if ((b & 0x1F) == 0x1F) {
                while (pos < end && (data[pos] & 0x80) != 0) {
                    pos++;
                }
                pos++;
            }
            if (pos >= end) {
                return null;
            }
            int tagEnd = pos;

            // Length: short form below 0x80, else 0x81..0x83 give the number of length bytes.
            int length = data[pos++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                if (count > 3 || pos + count > end) {
                    return null;
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            } else if (length == 0x80) {
                // Indefinite length is not used in EMV data.
                return null;
            }
            if (length > end - pos) {
                return null;
            }

            if (tagEnd - tagStart == tag.length && regionEquals(data, tagStart, tag)) {
                return new int[]{pos, length};
            }
            if (constructed) {
                int[] inner = find(data, pos, pos + length, tag);
                if (inner != null) {
                    return inner;
                }
            }
            pos += length;
        }
        return null;
    }

    private static boolean regionEquals(byte[] data, int offset, byte[] tag) {
        for (int i = 0; i < tag.length; i++) {
            if (data[offset + i] != tag[i]) {
                return false;
            }
        }
        return true;
    }
}
