package com.zenlevex.epaypos.sdk.api;

/**
 * Device events set up by setEventHandler; eventId is the device's event number.
 */
public interface FTEventCallback {
    void onEventCallback(int eventId);
}
