package com.welbera.keypos;

public class PowerOff extends Command {

	/**
	 * Powers the IC card off.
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
