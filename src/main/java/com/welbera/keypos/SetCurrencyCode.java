package com.welbera.keypos;

public class SetCurrencyCode extends Command {

	/**
	 * 设置货币代码: code is the two-byte numeric currency code, e.g. 06 43.
	 */
	public SetCurrencyCode(byte[] code) {
		cla = (byte) 0x7E;
		ins = (byte) 0x44;
		p1 = (byte) 0x06;
		p2 = 0x00;
		sendData = code;
		le = 0;
	}
}
