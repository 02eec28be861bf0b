/*
 * Holds RID, CA_PKIndex and SerialNo as public fields and joins them into a 9-byte payload in that
 * order.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;

public class EMVCRL_List 
{
	public byte RID[]=new byte[5];
	public byte CA_PKIndex;
	public byte SerialNo[]=new byte[3];

	public byte[] GetSendData() {
		byte[] CAindex={CA_PKIndex};
		byte[] temp=Util.concat(RID, CAindex);
		temp=Util.concat(temp, SerialNo);

		return temp;
	}
}
