package com.welbera.keypos;

public class GetKeyStatus extends Command {

	/**
	 * 获取密钥状态: reply byte 0 holds one bit per loaded key. The code gives no bytes for this
	 * command: it follows main_sdk.GetKeyStatus_Multi (7E 15 00 00) without the key index.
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
