/*
 * Sends sn as the data of 7E 44 02 00; GetDeviceSN reads with P2 01.
 */
package com.welbera.keypos;

public class SetDeviceSN extends Command {

	/**
	 * 设置设备序列号.
	 */
	public SetDeviceSN(byte[] sn) {
		cla = (byte) 0x7E;
		ins = (byte) 0x44;
		p1 = (byte) 0x02;
		p2 = 0x00;
		sendData = sn;
		le = 0;
	}
}
