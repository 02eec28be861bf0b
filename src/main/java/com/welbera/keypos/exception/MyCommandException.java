package com.welbera.keypos.exception;

/**
 * The device answered with a status word other than 0x9000; the error code is that status word.
 */
public class MyCommandException extends Exception {

	private int errorCode;

	public MyCommandException(int errorCode) {
		super("Command Fail: 0x" + Integer.toHexString(errorCode));
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
