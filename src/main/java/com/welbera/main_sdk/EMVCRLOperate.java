/*
 * Wraps a caller-built payload in a command with p1 fixed at 0x08 and p2 chosen by the caller.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class EMVCRLOperate extends Command {

	public EMVCRLOperate(EMVCRL emvcrl,byte p2,byte[] sendData) {
		cla=(byte )0x7E;
		ins=(byte )0x44;
		p1=0x08;
		this.p2=p2;
		this.sendData=sendData;
		le=0x00;
	}
}
