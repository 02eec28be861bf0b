/*
 * Builds a key-update command with the key index in p2 and the key source as payload.
 */
package com.welbera.keypos;

import com.welbera.api.util.Util;

public class UpdateKey extends Command
{
	public UpdateKey(byte bKeyIndex, Util.EncryptedMode eMode, byte[] bKeySource) {
		cla = (byte) 0x80;
		ins = (byte) 0x15;
		p1 = 0x00;
		p2 = bKeyIndex;
		
		byte[] bKeyLenth = new byte[2];
		// Index 0x00 or 0xF0 sends bKeySource unchanged; any other index adds a mode byte (0x00
		// for ECB, else 0x01) and a length byte from the source length minus 8, or minus 12 for
		// indices 1 to 4.
		if (p2 == (byte) 0xf0 || p2 == 0x00) {
			sendData = bKeySource;
		} else {
			if (eMode == Util.EncryptedMode.ECB) {
				bKeyLenth[0] = (byte) 0x00;
			} else {
				bKeyLenth[0] = (byte) 0x01;
			}			
			if (p2 >= 1 && p2 <= 4) {
				bKeyLenth[1] = Util.getNumLow(bKeySource.length - 8 - 4);
			} else {
				bKeyLenth[1] = Util.getNumLow(bKeySource.length - 8);
			}			
			sendData = Util.concat(bKeyLenth, bKeySource);
		}
		le = 0x00;
	}
}
