/*
 * Four states of a Bluetooth link, from connecting through disconnected.
 */
package com.zenlevex.bluetooth.sdk.api;

public enum FTBtConnectionState {
    STATE_CONNECTING,
    STATE_CONNECTED,
    STATE_DISCONNECTING,
    STATE_DISCONNECTED
}
