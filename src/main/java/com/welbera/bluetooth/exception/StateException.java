package com.welbera.bluetooth.exception;

/**
 * BlueKeypos is still busy with another exchange.
 */
public class StateException extends CommException {

	public StateException() {
		// 通讯忙; the code gives no value, this follows the send (-0x191) and receive (-0x1F5) codes
		super(-0x192);
	}
}
