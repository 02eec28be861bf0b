package com.welbera.keypos;

import java.util.List;

public class GetPromptMessage extends Command {

	/**
	 * 获取提示信息: one index byte per message asked for; the reply is type(1) len(1) text(len)
	 * records.
	 */
	public GetPromptMessage(List<Integer> ids) {
		cla = (byte) 0x7E;
		ins = (byte) 0x44;
		p1 = (byte) 0x07;
		p2 = (byte) 0x01;
		if (ids == null) {
			sendData = null;
		} else {
			sendData = new byte[ids.size()];
			for (int i = 0; i < ids.size(); i++) {
				sendData[i] = (byte) (ids.get(i) & 0xFF);
			}
		}
		le = 0;
	}
}
