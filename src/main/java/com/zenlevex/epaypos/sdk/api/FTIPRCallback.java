package com.zenlevex.epaypos.sdk.api;

/**
 * Interaction point requests of a transaction, set up by setInteractionPointHandler; answered
 * with SetInteractionPointResponse.
 */
public interface FTIPRCallback {
    void onIPRCallback(byte ipType);
}
