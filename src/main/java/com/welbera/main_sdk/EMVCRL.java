/*
 * Holds one record of RID, CA_PKIndex, SerialNo and optional extra data. AddSendData joins RID,
 * CA_PKIndex, SerialNo, the extra-data length and that many extra bytes, while DelSendData and
 * GetSendData both give only the first 9 bytes of that layout.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;

public class EMVCRL {
	private byte RID[]=new byte[5];
	private byte CA_PKIndex;
	private byte SerialNo[]=new byte[3];
	private byte AdditionalDataLen;
	private byte AdditionalData[]=new byte[10];

	
	public void setRID(byte[] rid) {
		System.arraycopy(rid, 0, this.RID, 0, 5);
	}
	
	public void setCA_PKIndex(byte ca_pkIndex) {
		CA_PKIndex = ca_pkIndex;
	}
	
	public void setSerialNo(byte[] serialno) {
		System.arraycopy(serialno, 0, this.SerialNo, 0, 3);
	}
	
	/**
	 * Set this before setAdditionalData, which copies this many bytes; values above 10 make that
	 * copy throw.
	 */
	public void setAdditionalDataLen(byte additionaldatalen) {
		AdditionalDataLen = additionaldatalen;
	}
	
	public void setAdditionalData(byte[] additionaldata) {
		System.arraycopy(additionaldata, 0, this.AdditionalData, 0, AdditionalDataLen);
	}

	public byte[] AddSendData() {
		byte[] CAindex={CA_PKIndex};
		byte[] additionallen={AdditionalDataLen};
		byte[] temp=Util.concat(RID, CAindex);
		temp=Util.concat(temp, SerialNo);
		temp=Util.concat(temp, additionallen);
		// A zero length sends just the length byte, 10 bytes in all; a length of 4 gives 14.
		if(AdditionalDataLen!=0x00) {
			byte[] additiondata=new byte[AdditionalDataLen];
			System.arraycopy(AdditionalData, 0, additiondata, 0, AdditionalDataLen);
			temp=Util.concat(temp, additiondata);
		}
		return temp;
	}
	
	public byte[] DelSendData() {
		byte[] CAindex={CA_PKIndex};
		byte[] temp=Util.concat(RID, CAindex);
		temp=Util.concat(temp, SerialNo);

		return temp;
	}
	
	public byte[] GetSendData() {
		byte[] CAindex={CA_PKIndex};
		byte[] temp=Util.concat(RID, CAindex);
		temp=Util.concat(temp, SerialNo);

		return temp;
	}
	
}
