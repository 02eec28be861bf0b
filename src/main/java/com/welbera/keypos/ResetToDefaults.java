/*
 * Builds a data-less command with class byte 0x80, instruction 0x12.
 */
package com.welbera.keypos;

public class ResetToDefaults extends Command {

	/**
	 * 重置回默认值.
	 */
	public ResetToDefaults() {
		cla = (byte) 0x80;
		ins = (byte) 0x12;
		p1 = 0x00;
		p2 = 0x00;
		sendData = null;
		le = 0;
	}
}
