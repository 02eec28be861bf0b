package com.welbera.keypos.exception;

/**
 * SW1 0x61: the device has more data. Carries the data received so far and SW2.
 */
public class ContinueException extends Exception {

	private byte[] receivedData;

	public ContinueException(byte[] receivedData, byte sw2) {
		super("Continue: 0x61" + String.format("%02X", sw2 & 0xFF));
		this.receivedData = receivedData;
	}

	public byte[] getReceivedData() {
		return receivedData;
	}
}
