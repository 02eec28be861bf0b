package com.welbera.keypos;

public class Apdu extends Command {

	/**
	 * Passes apdu to the IC card; the reply is the card's.
	 */
	public Apdu(byte[] apdu) {
		cla = (byte) 0x7E;
		ins = (byte) 0x42;
		p1 = (byte) 0x01;
		p2 = 0x00;
		sendData = apdu;
		le = 0;
	}
}
