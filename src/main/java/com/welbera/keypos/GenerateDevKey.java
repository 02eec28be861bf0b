/*
 * Command with class byte 0x80, instruction 0x16, fixed data "0400" and le 0.
 */
package com.welbera.keypos;

import com.welbera.api.util.Util;

public class GenerateDevKey extends Command{

	public GenerateDevKey(){
		cla = (byte) 0x80;
		ins = (byte) 0x16;
		p1 = 0;
		p2 = 0;
		sendData = Util.StringToBytes("0400");
		le = 0;
	}
}
