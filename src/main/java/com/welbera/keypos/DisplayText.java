package com.welbera.keypos;

public class DisplayText extends Command {

	/**
	 * 显示文本 on the given line. The code gives no bytes for this command: it follows
	 * main_sdk.InitPinEntry (7E 30) with the next instruction, the line in P1.
	 */
	public DisplayText(byte line, byte[] text) {
		cla = (byte) 0x7E;
		ins = (byte) 0x31;
		p1 = line;
		p2 = 0x00;
		sendData = text;
		le = 0;
	}
}
