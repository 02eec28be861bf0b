package com.welbera.bluetooth.exception;

/**
 * No frame came back within the wait ("read timeout").
 */
public class TimeoutException extends CommException {

	public TimeoutException() {
		// 接收超时; the code gives no value, this follows the receive failure code -0x1F5
		super(-0x1F6);
	}
}
