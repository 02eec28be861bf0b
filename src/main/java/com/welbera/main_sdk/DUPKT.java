/*
 * Builds a command with p1 and p2 zero whose payload is 0x68, bCMD, the bKey byte and then bKSN,
 * in that order.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class DUPKT extends Command {
	
	public DUPKT(byte bCMD, byte[] bKSN, byte bKey) {
		cla = (byte) 0x7E;
		ins = (byte) 0x34;
		p1 = 0x00;
		p2 = 0x00;
		byte[] sourceType = new byte[2];
		sourceType[0] = (byte) 0x68;
		sourceType[1] = bCMD;
		byte[] keyIndex = new byte[1];
		keyIndex[0] = bKey;
		sendData = Util.concat(sourceType, keyIndex);
		sendData = Util.concat(sendData, bKSN);
		le = 0x00;
	}
}
