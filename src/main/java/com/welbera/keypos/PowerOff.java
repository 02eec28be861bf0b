package com.welbera.keypos;

public class PowerOff extends Command {

	/**
	 * Powers the IC card off. The code gives no bytes for this command: it follows PowerOn
	 * (7E 42 00 00).
	 */
	public PowerOff() {
		cla = (byte) 0x7E;
		ins = (byte) 0x42;
		p1 = (byte) 0x02;
		p2 = 0x00;
		sendData = null;
		le = 0;
	}
}
