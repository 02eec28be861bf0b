package com.welbera.keypos;

public class GetSafeCode extends Command {

	/**
	 * 获取安全码: the reply must be exactly len encrypted bytes plus the status word.
	 */
	public GetSafeCode(int len) {
		cla = (byte) 0x80;
		ins = (byte) 0x17;
		p1 = 0x00;
		p2 = 0x00;
		sendData = null;
		le = len;
	}
}
