package com.welbera.keypos;

public class ResetToDefaults extends Command {

	/**
	 * 重置回默认值. The code gives no bytes for this command: the header follows the device
	 * commands of GenerateDevKey (80 16 00 00) and ExternAuth (80 13 00 00), with a free
	 * instruction.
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
