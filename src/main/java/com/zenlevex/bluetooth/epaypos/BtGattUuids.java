/*
 * Holds the GATT UUIDs of three services a terminal may expose and records which one the current
 * connection uses. When a link comes up, selectUuids is called with the discovered services. It
 * copies the matching service, read and write UUIDs into the static selected fields, and the send
 * path builds its requests from those fields.
 */
package com.zenlevex.bluetooth.epaypos;

import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public class BtGattUuids {
    public static final UUID isscServiceUuid = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID isscReadUuid = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    public static final UUID isscWriteUuid = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    /**
     * All three services share the standard client characteristic configuration descriptor UUID,
     * so cccdUuid needs no per-service selection.
     */
    public static final UUID cccdUuidIssc = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID service2Uuid = UUID.fromString("46540001-0001-00c3-0000-465453414645");
    public static final UUID service2ReadUuid = UUID.fromString("46540002-0001-00c3-0000-465453414645");
    public static final UUID service2WriteUuid = UUID.fromString("46540003-0001-00c3-0000-465453414645");
    public static final UUID cccdUuidSvc2 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID service3Uuid = UUID.fromString("46540001-0001-00c4-0000-465453414645");
    public static final UUID service3ReadUuid = UUID.fromString("46540002-0001-00c4-0000-465453414645");
    public static final UUID service3WriteUuid = UUID.fromString("46540003-0001-00c4-0000-465453414645");
    public static final UUID cccdUuidSvc3 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    //选中的uuid，后续发送数据等都基于这几个uuid进行操作
    public static UUID serviceUuid;
    /**
     * These fields, together with serviceUuid above, hold the set chosen by selectUuids and are
     * read by sendAsync. They stay null until a match occurs and keep their old values when a
     * later call finds none.
     */
    public static UUID readUuid;
    public static UUID writeUuid;
    public static UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static UUID[] supportedServiceUuids = new UUID[]{
            isscServiceUuid,
            service3Uuid,
            service2Uuid
    };

    /**
     * Returns false for a null list or when no listed service is recognised, and true once a
     * recognised set has been stored.
     */
    public static boolean selectUuids(List<BluetoothGattService> services) {
        if (null == services)
            return false;

        UUID service = null;
        UUID read = null;
        UUID write = null;
        // The first service in the list that matches any of the three wins, so the list order, not
        // the order of the if-chain, decides which set is used when several are present.
        for (BluetoothGattService svc : services) {
            if (svc.getUuid().equals(service3Uuid)) {
                service = service3Uuid;
                read = service3ReadUuid;
                write = service3WriteUuid;
            } else if (svc.getUuid().equals(service2Uuid)) {
                service = service2Uuid;
                read = service2ReadUuid;
                write = service2WriteUuid;
            } else if (svc.getUuid().equals(isscServiceUuid)) {
                service = isscServiceUuid;
                read = isscReadUuid;
                write = isscWriteUuid;
            } else {
                continue;
            }

            serviceUuid = service;
            readUuid = read;
            writeUuid = write;

            return true;
        }

        return false;
    }
}
