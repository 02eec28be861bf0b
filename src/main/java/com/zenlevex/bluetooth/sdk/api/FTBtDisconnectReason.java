package com.zenlevex.bluetooth.sdk.api;

/**
 * Why a link went to DISCONNECTED: asked for by disconnect(), or a connect attempt that failed.
 * Reports of other states pass null.
 */
public enum FTBtDisconnectReason {
    DISCONNECT,
    CONNECT_FAIL
}
