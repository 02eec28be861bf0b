package com.welbera.keypos;

public class GetRandomData extends Command {

	/**
	 * 获取随机数: the reply must be exactly len random bytes plus the status word.
	 */
	public GetRandomData(int len) {
		cla = (byte) 0x80;
		ins = (byte) 0x14;
		p1 = 0x00;
		p2 = 0x00;
		sendData = null;
		le = len;
	}
}
