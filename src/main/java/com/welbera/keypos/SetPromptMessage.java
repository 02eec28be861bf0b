/*
 * Builds a command whose payload packs prompt texts from an index-to-text map, one record per
 * entry: the index byte, a length byte from Util.getNumLow and the text's GB2312 bytes.
 */
package com.welbera.keypos;

import com.welbera.api.util.Util;

import java.util.Hashtable;

public class SetPromptMessage extends Command {

	/***
	 * 设置键盘短信显示内容
	 * Hashtable:包含二个元素，对应bMSGIndex和指定内容
	 * bMSGIndex:对应设置短信序号(0x00-0x13)
	 * Content:设置短信对应显示内容
	 */
	@SuppressWarnings("deprecation")
	public SetPromptMessage(Hashtable<Integer, String> list) throws Exception
	{
		cla = (byte) 0x7E;
		ins = (byte) 0x44;
		p1 = (byte) 0x07;
		p2 = 0x00;
		byte[] data = null;
		byte[] temp = null;
		sendData = null;
		int count = 0;
		
		if(list == null) {
			sendData = null;
		} else {
			// Entries come in Hashtable order, not key order, and packing stops after 0x14 (20)
			// records, so a 25-entry map sends 20; a null map leaves sendData null.
			for (Integer key : list.keySet()) {
				temp = list.get(key).getBytes("GB2312");
				data = new byte[temp.length + 2];
				data[0] = (byte) (key & 0xFF);
				data[1] = Util.getNumLow(temp.length);
				System.arraycopy(temp, 0, data, 2, temp.length);
				sendData = Util.concat(sendData, data);
				count++;
				if(count>=0x14) {
					break;
				}
			}
		}
		le = 0x00;
	}
}
