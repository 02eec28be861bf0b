package com.welbera.keypos;

public class GetDeviceName extends Command {

	/**
	 * 获取设备名称: the reply is the name as text.
	 */
	public GetDeviceName() {
		cla = (byte) 0x7E;
		ins = (byte) 0x44;
		p1 = (byte) 0x03;
		p2 = (byte) 0x01;
		sendData = null;
		le = 0;
	}
}
