/*
 * Holds one application entry in fixed-size byte fields filled through setters, and Add_AID
 * flattens it into a record whose length depends on Aid_len, DefaultDDOLLen and DefaultTDOLLen.
 * The length setters must run before setAid, setDefaultDDOL and setDefaultTDOL, because those copy
 * only as many bytes as the current length field says. Del_AID and Get_AID ignore the instance and
 * build a length-prefixed copy of the identifier passed in.
 */
package com.welbera.main_sdk;

public class AID_new
{
	public byte 	Aid_len;
	/**
	 * Aid_len must stay within 0 to 16, this capacity, or setAid and Add_AID throw
	 * IndexOutOfBoundsException.
	 */
	public byte 	Aid[] = new byte[16];
	public byte 	bAppSelIndicator;
	public byte 	DefaultDDOLLen;
	/**
	 * DefaultDDOLLen and DefaultTDOLLen must likewise stay within 0 to 20.
	 */
	public byte		DefaultDDOL[] = new byte[20];
	public byte 	DefaultTDOLLen;
	public byte		DefaultTDOL[] = new byte[20];
	public byte  	TerminalApplVersion[] = new byte[2];
	public byte  	TerminalFloorLimit[] = new byte[4];
	public byte  	ThresholdValue[] = new byte[4];
	public byte 	TargetPercentage;
	public byte 	MaxTargetPercentage;
	public byte		TAC_Denial[] = new byte[5];
	public byte		TAC_Online[] = new byte[5];
	public byte		TAC_Default[] = new byte[5];

	public void setAid_len(byte aid_len) {
		Aid_len = aid_len;
	}
	
	/**
	 * Copies Aid_len bytes, so with the default Aid_len of 0 nothing is copied.
	 */
	public void setAid(byte[] aid) {
		System.arraycopy(aid, 0, this.Aid, 0, Aid_len);
	}
	
	public void setbAppSelIndicator(byte bAppSelIndicator) {
		this.bAppSelIndicator = bAppSelIndicator;
	}

	public void setDefaultDDOLLen(byte defaultDDOLLen) {
		DefaultDDOLLen = defaultDDOLLen;
	}
	
	public void setDefaultDDOL(byte[] defaultDDOL) {
		System.arraycopy(defaultDDOL, 0, this.DefaultDDOL, 0, DefaultDDOLLen);
	}

	public void setDefaultTDOLLen(byte defaultTDOLLen) {
		DefaultTDOLLen = defaultTDOLLen;
	}
	
	public void setDefaultTDOL(byte[] defaultTDOL) {
		System.arraycopy(defaultTDOL, 0, this.DefaultTDOL, 0, DefaultTDOLLen);
	}

	public void setTerminalApplVersion(byte[] terminalApplVersion) {
		System.arraycopy(terminalApplVersion, 0, this.TerminalApplVersion, 0, 2);
	}

	public void setTerminalFloorLimit(byte[] terminalFloorLimit) {
		System.arraycopy(terminalFloorLimit, 0, this.TerminalFloorLimit, 0, 4);
	}

	public void setThresholdValue(byte[] thresholdValue) {
		System.arraycopy(thresholdValue, 0, this.ThresholdValue, 0, 4);
	}
	
	public void setTargetPercentage(byte targetPercentage) {
		TargetPercentage = targetPercentage;
	}

	public void setMaxTargetPercentage(byte maxTargetPercentage) {
		MaxTargetPercentage = maxTargetPercentage;
	}

	public void setTAC_Denial(byte[] tAC_Denial) {
		System.arraycopy(tAC_Denial, 0, this.TAC_Denial, 0, 5);
	}	

	public void setTAC_Online(byte[] tAC_Online) {
		System.arraycopy(tAC_Online, 0, this.TAC_Online, 0, 5);
	}	

	public void setTAC_Default(byte[] tAC_Default) {
		System.arraycopy(tAC_Default, 0, this.TAC_Default, 0, 5);
	}	
	
	public byte[] Add_AID() {
		// Scratch buffer: the record is at most 31 + 16 + 20 + 20 = 87 bytes, and only the used
		// prefix is returned.
		byte[] re = new byte[500];
	
    re[0]=Aid_len;
    System.arraycopy(this.Aid, 0, re, 1, Aid_len);

    re[1+Aid_len]=bAppSelIndicator;
    re[2+Aid_len]=DefaultDDOLLen;
    System.arraycopy(this.DefaultDDOL, 0, re, 3+Aid_len, DefaultDDOLLen);

    re[3+Aid_len+DefaultDDOLLen]=DefaultTDOLLen;
    System.arraycopy(this.DefaultTDOL, 0, re, 4+Aid_len+DefaultDDOLLen, DefaultTDOLLen);
    System.arraycopy(this.TerminalApplVersion, 0, re, 4+Aid_len+DefaultDDOLLen+DefaultTDOLLen, 2);
    System.arraycopy(this.TerminalFloorLimit, 0, re, 6+Aid_len+DefaultDDOLLen+DefaultTDOLLen, 4);
    System.arraycopy(this.ThresholdValue, 0, re, 10+Aid_len+DefaultDDOLLen+DefaultTDOLLen, 4);
    
    re[14+Aid_len+DefaultDDOLLen+DefaultTDOLLen]=TargetPercentage;
    re[15+Aid_len+DefaultDDOLLen+DefaultTDOLLen]=MaxTargetPercentage;
	System.arraycopy(this.TAC_Denial, 0, re, 16+Aid_len+DefaultDDOLLen+DefaultTDOLLen, 5);
	System.arraycopy(this.TAC_Online, 0, re, 21+Aid_len+DefaultDDOLLen+DefaultTDOLLen, 5);
	System.arraycopy(this.TAC_Default, 0, re, 26+Aid_len+DefaultDDOLLen+DefaultTDOLLen, 5);
	
	// 31 fixed bytes plus the three variable parts, e.g. Aid_len 7, DefaultDDOLLen 3 and
	// DefaultTDOLLen 0 give a 41-byte record.
	byte[] re1 = new byte[31+Aid_len+DefaultDDOLLen+DefaultTDOLLen];
	System.arraycopy(re, 0, re1, 0, 31+Aid_len+DefaultDDOLLen+DefaultTDOLLen);
	return re1;
	}

	/**
	 * Returns bAidLength followed by the first bAidLength bytes of Aid, e.g. length 5 gives 6
	 * bytes; Get_AID builds the same layout.
	 */
	public byte[] Del_AID(byte bAidLength, byte[] Aid) {
		byte[] re = new byte[bAidLength + 1];
		re[0] = bAidLength;
		System.arraycopy(Aid, 0, re, 1, bAidLength);
		return re;
	}

	public byte[] Get_AID(byte bAidLength, byte[] Aid) {
		byte[] re = new byte[bAidLength + 1];
		re[0] = bAidLength;
		System.arraycopy(Aid, 0, re, 1, bAidLength);
		return re;
	}
}
