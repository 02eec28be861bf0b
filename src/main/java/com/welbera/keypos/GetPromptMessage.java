package com.welbera.keypos;

import java.util.List;

public class GetPromptMessage extends Command {

	/**
	 * 获取提示信息: one index byte per message asked for; the reply is type(1) len(1) text(len)
	 * records. The code gives no bytes for this command: the header follows SetPromptMessage
	 * (7E 44 07 00) with P2 01 for "get", as GetDeviceSN (7E 44 02 01).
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
