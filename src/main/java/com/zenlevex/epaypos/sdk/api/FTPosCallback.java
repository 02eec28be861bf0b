package com.zenlevex.epaypos.sdk.api;

/**
 * Result of an asynchronous SDK call: code is 0 or an FTPosUserErrCode value; value and extra
 * depend on the call (connectDevice: 0 connected, 1 disconnected; scanDevice: 1 and the device
 * found, -1 scan stopped).
 */
public interface FTPosCallback<T, U> {
    void onResult(int code, T value, U extra);
}
