package com.welbera.keypos;

public class GetDeviceSN extends Command {

	/**
	 * 获取设备序列号: the reply is the serial as ASCII digits.
	 */
	public GetDeviceSN() {
		cla = (byte) 0x7E;
		ins = (byte) 0x44;
		p1 = (byte) 0x02;
		p2 = (byte) 0x01;
		sendData = null;
		le = 0;
	}
}
