package com.welbera.keypos;

public class WakeDevice extends Command {

	/**
	 * 唤醒设备, sent before each command; any reply will do and is not used.
	 */
	public WakeDevice() {
		cla = (byte) 0x7E;
		ins = (byte) 0x00;
		p1 = 0x00;
		p2 = 0x00;
		sendData = null;
		le = 0;
	}
}
