/*
 * Pairs a 5-byte RID with CA_PKIndex; setRID copies the first five bytes of its argument into the
 * owned array.
 */
package com.welbera.main_sdk;

public class CAPK_List
{
	public byte	RID[] = null;
	public byte	CA_PKIndex;

	public CAPK_List(){
		RID = new byte[5];
	}
	
	public void setRID(byte[] rid) {
		System.arraycopy(rid, 0, this.RID, 0, 5);
	}
	
	public void setCA_PKIndex(byte ca_pkIndex) {
		CA_PKIndex = ca_pkIndex;
	}
}
