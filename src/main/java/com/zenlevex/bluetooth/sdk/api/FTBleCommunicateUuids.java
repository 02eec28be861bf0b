package com.zenlevex.bluetooth.sdk.api;

import java.util.UUID;

/**
 * GATT UUIDs of one transfer: replies arrive as notifications of the notify characteristic (enabled
 * through its descriptor), requests go to the write characteristic. The read service and read
 * characteristic slots are taken but no transfer uses them.
 */
public class FTBleCommunicateUuids {
    private final UUID notifyService;
    private final UUID writeService;
    private final UUID notifyCharacteristic;
    private final UUID writeCharacteristic;
    private final UUID notifyDescriptors;

    public FTBleCommunicateUuids(UUID notifyService, UUID readService, UUID writeService,
                                 UUID notifyCharacteristic, UUID readCharacteristic,
                                 UUID writeCharacteristic, UUID notifyDescriptors) {
        this.notifyService = notifyService;
        this.writeService = writeService;
        this.notifyCharacteristic = notifyCharacteristic;
        this.writeCharacteristic = writeCharacteristic;
        this.notifyDescriptors = notifyDescriptors;
    }

    public UUID getNotifyService() {
        return notifyService;
    }

    public UUID getNotifyCharacteristic() {
        return notifyCharacteristic;
    }

    public UUID getNotifyDescriptors() {
        return notifyDescriptors;
    }

    public UUID getWriteService() {
        return writeService;
    }

    public UUID getWriteCharacteristic() {
        return writeCharacteristic;
    }
}
