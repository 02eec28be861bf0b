/*
 * Builds a command with p1 and p2 zero whose payload is 0x66, the type byte, the source data, the
 * key index byte and the key source, concatenated in that order.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class AES extends Command
{
	public AES(byte type, byte[] keysource, byte bKeyIndex, byte[] sourceData)
	{
		cla = (byte) 0x7E;
		ins = (byte) 0x34;
		p1 = 0x00;
		p2 = 0x00;
		byte[] sourceType = new byte[2];
		sourceType[0] = (byte) 0x66;
		sourceType[1] = type;
		byte[] keyIndex = new byte[1];
		keyIndex[0] = bKeyIndex;

		sendData = Util.concat(sourceType, sourceData);
		sendData = Util.concat(sendData, keyIndex);
		sendData = Util.concat(sendData, keysource);
		le = 0x00;
	}
}
