package com.welbera.keypos;

public class DisplayText extends Command {

	/**
	 * 显示文本 on the given line.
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
