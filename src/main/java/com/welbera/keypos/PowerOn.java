package com.welbera.keypos;

public class PowerOn extends Command {

	/**
	 * Powers the IC card on; the reply is its ATR. The code gives no bytes for this command: it
	 * follows the transaction command 7E 41 (main_sdk.TranStep1) with the next instruction.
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
