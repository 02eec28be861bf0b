package com.welbera.keypos;

public class PowerOn extends Command {

	/**
	 * Powers the IC card on; the reply is its ATR.
	 */
	public PowerOn() {
		cla = (byte) 0x7E;
		ins = (byte) 0x42;
		p1 = 0x00;
		p2 = 0x00;
		sendData = null;
		le = 0;
	}
}
