package com.welbera.keypos;

public class ExternAuth extends Command {

	/**
	 * 外部认证: data is the device random decrypted with the authentication key.
	 */
	public ExternAuth(byte[] data) {
		cla = (byte) 0x80;
		ins = (byte) 0x13;
		p1 = 0x00;
		p2 = 0x00;
		sendData = data;
		le = 0;
	}
}
