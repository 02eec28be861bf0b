/*
 * Builds a command with p1 0x01 and a caller-chosen p2, carrying sendData followed by the
 * CA_PKIndex byte, or no payload in the one-argument form.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class EMVDeleteCAPK extends Command {
	
	public EMVDeleteCAPK(byte[] sendData,byte CA_PKIndex,byte p2) {
		cla=(byte )0x7E;
		ins=(byte )0x44;
		p1=0x01;
		this.p2=p2;
		this.sendData=Util.concat(sendData, new byte[]{CA_PKIndex});
		le=0x00;	
	}
	public EMVDeleteCAPK(byte p2) {
		cla=(byte )0x7E;
		ins=(byte )0x44;
		p1=0x01;
		this.p2=p2;
		this.sendData=null;
		le=0x00;	
	}
}
