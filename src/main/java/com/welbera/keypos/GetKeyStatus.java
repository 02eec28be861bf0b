package com.welbera.keypos;

public class GetKeyStatus extends Command {

	/**
	 * 获取密钥状态: reply byte 0 holds one bit per loaded key.
	 */
	public GetKeyStatus() {
		cla = (byte) 0x7E;
		ins = (byte) 0x15;
		p1 = 0x00;
		p2 = 0x00;
		sendData = null;
		le = 0;
	}
}
