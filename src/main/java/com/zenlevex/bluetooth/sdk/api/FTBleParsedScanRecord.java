/*
 * Turns raw BLE advertising bytes into a device name, a list of advertised service UUIDs and
 * manufacturer data keyed by company id. parseFromBytes walks the structures once, hands each UUID
 * list to parseServiceUuids to expand it to full 128-bit form, and puts the results into an object
 * whose fields are set once and read through getters. Structure types other than UUID lists, local
 * names and manufacturer data are skipped.
 */
package com.zenlevex.bluetooth.sdk.api;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The advertising data of a BLE scan result, split into its AD structures the way
 * android.bluetooth.le.ScanRecord does: [length][type][data...], repeated until a zero length or
 * the end of the bytes.
 */
public class FTBleParsedScanRecord {
    /**
     * AD type codes; each pair of partial and complete list types is handled the same way,
     * differing only in UUID width.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    // 16- and 32-bit UUIDs are short forms of 0000xxxx-0000-1000-8000-00805F9B34FB.
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    /**
     * Low half of the base UUID's most significant word; the short UUID is shifted above it.
     */
    private static final long BASE_UUID_MSB_LOW = 0x0000000000001000L;

    private final String deviceName;
    private final List<ParcelUuid> serviceUuids;
    private final Map<Integer, byte[]> manufacturerSpecificData;

    private FTBleParsedScanRecord(String deviceName, List<ParcelUuid> serviceUuids,
                                  Map<Integer, byte[]> manufacturerSpecificData) {
        this.deviceName = deviceName;
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * Returns null for null bytes or a structure that runs past the end.
     */
    public static FTBleParsedScanRecord parseFromBytes(byte[] advBytes) {
        if (advBytes == null) {
            return null;
        }

        String deviceName = null;
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        Map<Integer, byte[]> manufacturerData = new HashMap<Integer, byte[]>();

        int pos = 0;
        while (pos < advBytes.length) {
            // Read unsigned, so a length byte can be up to 255; the length counts the type byte
            // plus the data.
            int length = advBytes[pos++] & 0xFF;
            // A zero length ends the significant part; the rest is padding.
            if (length == 0) {
                break;
            }
            // pos already points past the length byte. Example: bytes 02 01 06 give pos 1, length
            // 2, and 1 + 2 = 3 fits, so type 0x01 is read and skipped by default.
            if (pos + length > advBytes.length) {
                return null;
            }
            int type = advBytes[pos] & 0xFF;
            int dataStart = pos + 1;
            // A structure of length 1 has no data: UUID lists add nothing, a name becomes "", and
            // manufacturer data is dropped.
            int dataLength = length - 1;
            switch (type) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    parseServiceUuids(advBytes, dataStart, dataLength, 2, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    parseServiceUuids(advBytes, dataStart, dataLength, 4, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    parseServiceUuids(advBytes, dataStart, dataLength, 16, serviceUuids);
                    break;
                case DATA_TYPE_LOCAL_NAME_SHORT:
                case DATA_TYPE_LOCAL_NAME_COMPLETE:
                    // Decoded with the platform default charset; a later name structure replaces
                    // an earlier one.
                    deviceName = new String(advBytes, dataStart, dataLength);
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // The company id comes first, little endian; the data follows it.
                    if (dataLength >= 2) {
                        // Example: data 34 12 AA gives company id 0x1234 and stored data {0xAA}; a
                        // repeated id overwrites the earlier entry.
                        int id = ((advBytes[dataStart + 1] & 0xFF) << 8) | (advBytes[dataStart] & 0xFF);
                        manufacturerData.put(id, Arrays.copyOfRange(advBytes, dataStart + 2, dataStart + dataLength));
                    }
                    break;
                default:
                    break;
            }
            // Skips the type byte and data together, landing on the next length byte.
            pos += length;
        }

        // UUIDs accumulate across all list structures; an empty list becomes null, while the
        // manufacturer map is kept even when empty.
        return new FTBleParsedScanRecord(deviceName, serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData);
    }

    /**
     * UUIDs in advertising data are little endian.
     */
    private static void parseServiceUuids(byte[] bytes, int start, int length, int uuidLength,
                                          List<ParcelUuid> out) {
        // Only whole UUIDs are read; trailing bytes shorter than uuidLength are ignored.
        for (int pos = start; pos + uuidLength <= start + length; pos += uuidLength) {
            UUID uuid;
            if (uuidLength == 16) {
                long lsb = 0;
                long msb = 0;
                // Bytes are reversed so the first eight on air form the low half and the next
                // eight the high half.
                for (int i = 7; i >= 0; i--) {
                    lsb = (lsb << 8) | (bytes[pos + i] & 0xFF);
                    msb = (msb << 8) | (bytes[pos + 8 + i] & 0xFF);
                }
                uuid = new UUID(msb, lsb);
            } else {
                long shortUuid = 0;
                for (int i = uuidLength - 1; i >= 0; i--) {
                    shortUuid = (shortUuid << 8) | (bytes[pos + i] & 0xFF);
                }
                // Example: 16-bit 0x180D gives msb 0x0000180D00001000, so the UUID is
                // 0000180D-0000-1000-8000-00805F9B34FB.
                uuid = new UUID((shortUuid << 32) | BASE_UUID_MSB_LOW, BASE_UUID_LSB);
            }
            out.add(new ParcelUuid(uuid));
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The data after the company id in the record for manufacturerId, or null when there is none.
     */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerSpecificData.get(manufacturerId);
    }

    /**
     * Null when the record lists no service UUIDs.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }
}
