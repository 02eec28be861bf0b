package com.welbera.keypos;

public class CheckICStatus extends Command {

	/**
	 * 检查卡状态: reply byte 0 is 0 without a card, 1 with one.
	 */
	public CheckICStatus() {
		cla = (byte) 0x7E;
		ins = (byte) 0x42;
		p1 = (byte) 0x03;
		p2 = 0x00;
		sendData = null;
		le = 0;
	}
}
