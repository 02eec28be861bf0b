/*
 * Exposes logInfo, logDebug and logError with empty bodies, so every call has no effect and
 * produces no output.
 */
package com.zenlevex.bluetooth.sdk.log;

public class Logger2 {

    public static void logInfo(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }
}
