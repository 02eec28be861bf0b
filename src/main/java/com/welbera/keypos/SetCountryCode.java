package com.welbera.keypos;

public class SetCountryCode extends Command {

	/**
	 * 设置国家代码: code is the two-byte numeric country code, e.g. 06 43.
	 */
	public SetCountryCode(byte[] code) {
		cla = (byte) 0x7E;
		ins = (byte) 0x44;
		p1 = (byte) 0x05;
		p2 = 0x00;
		sendData = code;
		le = 0;
	}
}
