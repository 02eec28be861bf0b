package com.welbera.bluetooth.exception;

/**
 * Bluetooth link failure. Codes in use: -0x191 send failed, -0x1F5 receive failed, 0xFFFF bad frame
 * or CRC.
 */
public class CommException extends Exception {

	private int errorCode;

	public CommException(int errorCode) {
		super("Comm Fail: 0x" + Integer.toHexString(errorCode));
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
