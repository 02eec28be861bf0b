package com.welbera.bluetooth.exception;

/**
 * No frame came back within the wait ("read timeout").
 */
public class TimeoutException extends CommException {

	public TimeoutException() {
		// 接收超时
		super(-0x1F6);
	}
}
