package com.welbera.keypos;

public class GetDeviceFirmwareVersion extends Command {

	/**
	 * 获取固件版本: the reply is the version as text.
	 */
	public GetDeviceFirmwareVersion() {
		cla = (byte) 0x7E;
		ins = (byte) 0x44;
		p1 = (byte) 0x04;
		p2 = (byte) 0x01;
		sendData = null;
		le = 0;
	}
}
