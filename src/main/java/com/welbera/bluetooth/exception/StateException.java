package com.welbera.bluetooth.exception;

/**
 * BlueKeypos is still busy with another exchange.
 */
public class StateException extends CommException {

	public StateException() {
		// 通讯忙
		super(-0x192);
	}
}
