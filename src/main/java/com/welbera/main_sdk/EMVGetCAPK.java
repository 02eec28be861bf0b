/*
 * Builds a command with p1 0x01 and p2 0x24 whose payload is sendData followed by the CA_PKIndex
 * byte.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class EMVGetCAPK extends Command {
	
	public EMVGetCAPK(byte[] sendData,byte CA_PKIndex) {
		cla=(byte )0x7E;
		ins=(byte )0x44;
		p1=0x01;
		p2=0x24;
		this.sendData=Util.concat(sendData, new byte[]{CA_PKIndex});
		le=0x00;	
	}
}
