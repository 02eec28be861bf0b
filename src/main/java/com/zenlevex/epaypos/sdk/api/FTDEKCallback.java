package com.zenlevex.epaypos.sdk.api;

/**
 * Receives the data exchange (DEK) blocks the device sends, set up by setDEKHandler.
 */
public interface FTDEKCallback {
    void onDEKCallback(byte[] dek, int dekLen);
}
