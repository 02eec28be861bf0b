package com.zenlevex.bluetooth.sdk.api;

/**
 * Receives what the device sends. data may be reused by the caller after the call returns, and
 * len is -1 at the end of a classic stream, so implementations copy data[0..len).
 */
public interface IFTBtRecvDataCallback {
    void onDataAvailable(byte[] data, int len);

    void onConnectionBroken();
}
