/*
 * Holds one application's terminal parameters, mostly as hex strings plus two single-byte fields,
 * and turns them into byte records for add and delete operations. Callers fill fields through the
 * setters and then call one of the to...Data builders. Each builder checks field lengths, then
 * moves a running index through a preallocated array, writing length prefixes and hex-decoded
 * fields in a fixed order. On a failed check or conversion a builder returns null and stores a
 * text reason that getErrorMessage returns. The two add builders produce different layouts from
 * the same object: toAddAnAIDDataOld includes terminal type and capabilities, while toAddAnAIDData
 * includes the TDOL and binary-converted percentages.
 */
package com.welbera.pojo;

import com.welbera.api.util.Util;

public class AID {

	/**
	 * Hex text with two characters per encoded byte; every builder rejects an empty or odd-length
	 * value.
	 */
	private String aid;
	private byte selFlag;
	private String defaultDDOL;
	private String defaultTDOL;
	private byte terminalType;
	private String terminalCapability;
	private String additionalTerminalCapability;
	private String terminalAIDVersion;
	private String terminalFloorLimit;
	/**
	 * Expected as 22 hex characters (11 bytes). The old layout copies them raw, while
	 * toAddAnAIDData reads those bytes as decimal-digit text.
	 */
	private String threshold;
	private String targetPer;
	private String maxTargetPer;
	private String TACDENIAL;
	private String TACONLINE;
	private String TACDEF;

	/**
	 * Written only when a builder fails and never cleared by a later call, so read it right after
	 * a null return.
	 */
	private String errorMessage;

	public AID() {
		aid = "";
		selFlag = 0x00;
		defaultDDOL = "";
		// defaultTDOL has no setter, so it keeps this 3-byte value, which toAddAnAIDData counts in
		// its fixed 30 bytes.
		defaultTDOL = "9f3704";
		terminalType = 0x00;
		terminalCapability = "";
		additionalTerminalCapability = "";
		terminalAIDVersion = "";
		terminalFloorLimit = "11223344";
		threshold = "";
		targetPer = "";
		maxTargetPer = "";
		TACDENIAL = "";
		TACONLINE = "";
		TACDEF = "";

		errorMessage = "";
	}

	public void setAID(String aid) {
		this.aid = aid;
	}

	public void setSelFlag(byte selFlag) {
		this.selFlag = selFlag;
	}

	public void setDefaultDDOL(String defaultDDOL) {
		this.defaultDDOL = defaultDDOL;
	}

	public void setTerminalType(byte terminalType) {
		this.terminalType = terminalType;
	}

	public void setTerminalCapability(String terminalCapability) {
		this.terminalCapability = terminalCapability;
	}

	public void setAdditionalTerminalCapability(String additionalTerminalCapability) {
		this.additionalTerminalCapability = additionalTerminalCapability;
	}

	public void setTerminalAIDVersion(String terminalAIDVersion) {
		this.terminalAIDVersion = terminalAIDVersion;
	}

	public void setThreshold(String threshold) {
		this.threshold = threshold;
	}

	public void setTargetPer(String targetPer) {
		this.targetPer = targetPer;
	}

	public void setMaxTargetPer(String maxTargetPer) {
		this.maxTargetPer = maxTargetPer;
	}

	public void setTACDENIAL(String TACDENIAL) {
		this.TACDENIAL = TACDENIAL;
	}

	public void setTACONLINE(String TACONLINE) {
		this.TACONLINE = TACONLINE;
	}

	public void setTACDEF(String TACDEF) {
		this.TACDEF = TACDEF;
	}

	/**
	 * Builds the record from raw hex fields: prefixed AID, selFlag, prefixed DDOL, terminalType,
	 * then capabilities, version, threshold, both percentages and the TACs copied as they are. The
	 * 46 fixed bytes are the two prefixes, selFlag and terminalType (4), plus 3+5+2+11+3+3+5+5+5
	 * from the fixed-length fields.
	 */
	public byte[] toAddAnAIDDataOld() {
		byte[] data;
		int index = 0;

		// Sized before validation from string lengths alone, so on invalid input the array is
		// simply dropped. Example: a 14-character AID and a 6-character DDOL give 7 + 46 + 3 = 56
		// bytes.
		data = new byte[aid.length() / 2 + 46 + defaultDDOL.length() / 2];

		// An empty or odd-length hex string would leave a half byte or an empty field, so AID and
		// DDOL must both be even and nonzero.
		if (aid.length() == 0 || aid.length() % 2 == 1) {
			errorMessage = "aid length error";

			return null;
		}

		if (defaultDDOL.length() == 0 || defaultDDOL.length() % 2 == 1) {
			errorMessage = "default DDOL length error";

			return null;
		}

		if (terminalCapability.length() != 6) {
			errorMessage = "terminal capability length should be 6";

			return null;
		}

		if (additionalTerminalCapability.length() != 10) {
			errorMessage = "additional terminal capability length should be 10";

			return null;
		}

		if (terminalAIDVersion.length() != 4) {
			errorMessage = "terminal AID version length should be 4";

			return null;
		}

		if (threshold.length() != 22) {
			errorMessage = "biased random selection threshold value length should be 22";

			return null;
		}

		if (targetPer.length() != 6) {
			errorMessage = "target percentage length should be 6";

			return null;
		}

		if (maxTargetPer.length() != 6) {
			errorMessage = "maximum target percentage length should be 6";

			return null;
		}

		if (TACDENIAL.length() != 10) {
			errorMessage = "terminal TAC-DENIAL length should be 10";

			return null;
		}
		if (TACONLINE.length() != 10) {
			errorMessage = "terminal TAC-ONLINE legnth should be 10";

			return null;
		}
		if (TACDEF.length() != 10) {
			errorMessage = "terminal TAC-DEFAULT length should be 10";

			return null;
		}

		// Each variable-length field is preceded by a one-byte count of its decoded bytes, built
		// with Util.getNumLow.
		data[index] = Util.getNumLow(aid.length() / 2);
		index = index + 1;

		System.arraycopy(Util.StringToBytes(aid), 0, data, index, aid.length() / 2);
		index = index + aid.length() / 2;

		data[index] = selFlag;
		index = index + 1;

		data[index] = Util.getNumLow(defaultDDOL.length() / 2);
		index = index + 1;

		System.arraycopy(Util.StringToBytes(defaultDDOL), 0, data, index, defaultDDOL.length() / 2);
		index = index + defaultDDOL.length() / 2;

		data[index] = terminalType;
		index = index + 1;

		System.arraycopy(Util.StringToBytes(terminalCapability), 0, data, index, terminalCapability.length() / 2);
		index = index + terminalCapability.length() / 2;

		System.arraycopy(Util.StringToBytes(additionalTerminalCapability), 0, data, index,
				additionalTerminalCapability.length() / 2);
		index = index + additionalTerminalCapability.length() / 2;

		System.arraycopy(Util.StringToBytes(terminalAIDVersion), 0, data, index, terminalAIDVersion.length() / 2);
		index = index + terminalAIDVersion.length() / 2;

		System.arraycopy(Util.StringToBytes(threshold), 0, data, index, threshold.length() / 2);
		index = index + threshold.length() / 2;

		System.arraycopy(Util.StringToBytes(targetPer), 0, data, index, targetPer.length() / 2);
		index = index + targetPer.length() / 2;

		System.arraycopy(Util.StringToBytes(maxTargetPer), 0, data, index, maxTargetPer.length() / 2);
		index = index + maxTargetPer.length() / 2;

		System.arraycopy(Util.StringToBytes(TACDENIAL), 0, data, index, TACDENIAL.length() / 2);
		index = index + TACDENIAL.length() / 2;

		System.arraycopy(Util.StringToBytes(TACONLINE), 0, data, index, TACONLINE.length() / 2);
		index = index + TACONLINE.length() / 2;

		System.arraycopy(Util.StringToBytes(TACDEF), 0, data, index, TACDEF.length() / 2);
		index = index + TACDEF.length() / 2;

		// Confirms that the writes filled exactly the allocated array.
		if (index != data.length) {
			errorMessage = "data length error";
			return null;
		}

		return data;
	}

	/**
	 * The layout is: prefixed AID, selFlag, prefixed DDOL, prefixed TDOL and version. Then come
	 * threshold, target and maximum percentage, converted from ASCII decimal digits to binary, and
	 * then the three TACs. terminalType and both capability fields are not part of it, so they are
	 * not checked here. The 30 fixed bytes are the three prefixes, selFlag, the 3-byte TDOL and
	 * 2+4+1+1+5+5+5 from version, threshold, the percentages and the TACs.
	 */
	public byte[] toAddAnAIDData() {
		byte[] data;
		int index = 0;
		byte[] sub_data;

		// Example: a 14-character AID and a 6-character DDOL give 7 + 30 + 3 = 40 bytes.
		data = new byte[aid.length() / 2 + 30 + defaultDDOL.length() / 2];

		if (aid.length() == 0 || aid.length() % 2 == 1) {
			errorMessage = "aid length error";

			return null;
		}

		if (defaultDDOL.length() == 0 || defaultDDOL.length() % 2 == 1) {
			errorMessage = "default DDOL length error";

			return null;
		}

		if (terminalAIDVersion.length() != 4) {
			errorMessage = "terminal AID version length should be 4";

			return null;
		}

		if (threshold.length() != 22) {
			errorMessage = "biased random selection threshold value length should be 22";

			return null;
		}

		if (targetPer.length() != 6) {
			errorMessage = "target percentage length should be 6";

			return null;
		}

		if (maxTargetPer.length() != 6) {
			errorMessage = "maximum target percentage length should be 6";

			return null;
		}

		if (TACDENIAL.length() != 10) {
			errorMessage = "terminal TAC-DENIAL length should be 10";

			return null;
		}
		if (TACONLINE.length() != 10) {
			errorMessage = "terminal TAC-ONLINE legnth should be 10";

			return null;
		}
		if (TACDEF.length() != 10) {
			errorMessage = "terminal TAC-DEFAULT length should be 10";

			return null;
		}

		data[index] = Util.getNumLow(aid.length() / 2);
		index = index + 1;

		System.arraycopy(Util.StringToBytes(aid), 0, data, index, aid.length() / 2);
		index = index + aid.length() / 2;

		data[index] = selFlag;
		index = index + 1;

		data[index] = Util.getNumLow(defaultDDOL.length() / 2);
		index = index + 1;

		System.arraycopy(Util.StringToBytes(defaultDDOL), 0, data, index, defaultDDOL.length() / 2);
		index = index + defaultDDOL.length() / 2;

		data[index] = Util.getNumLow(defaultTDOL.length() / 2);
		index = index + 1;

		System.arraycopy(Util.StringToBytes(defaultTDOL), 0, data, index, defaultTDOL.length() / 2);
		index = index + defaultTDOL.length() / 2;

		System.arraycopy(Util.StringToBytes(terminalAIDVersion), 0, data, index, terminalAIDVersion.length() / 2);
		index = index + terminalAIDVersion.length() / 2;

		// the decimal digits carried in the hex string are re-encoded as a binary value
		try {
			// The 22 hex characters become 11 bytes, which are read as text, parsed as a decimal
			// int and written as 8 hex digits, i.e. 4 bytes. A non-digit byte or a number beyond
			// int range throws, and the catch turns that into a null return.
			sub_data = Util.StringToBytes(String.format("%08X", Integer.parseInt(new String(Util.StringToBytes(threshold)))));
		} catch (Exception ex) {
			errorMessage = "threshold convert error";
			return null;
		}

		System.arraycopy(sub_data, 0, data, index, sub_data.length);
		index = index + sub_data.length;

		try {
			// Same conversion into a single byte: 6 hex characters give 3 text bytes, so the text
			// 050 parses to 50 and is written as 0x32.
			sub_data = Util.StringToBytes(String.format("%02X", Integer.parseInt(new String(Util.StringToBytes(targetPer)))));
		} catch (Exception ex) {
			errorMessage = "targetPer convert error";
			return null;
		}

		System.arraycopy(sub_data, 0, data, index, sub_data.length);
		index = index + sub_data.length;

		try {
			sub_data = Util.StringToBytes(String.format("%02X", Integer.parseInt(new String(Util.StringToBytes(maxTargetPer)))));
		} catch (Exception ex) {
			errorMessage = "maxTargetPer convert error";
			return null;
		}

		System.arraycopy(sub_data, 0, data, index, sub_data.length);
		index = index + sub_data.length;

		System.arraycopy(Util.StringToBytes(TACDENIAL), 0, data, index, TACDENIAL.length() / 2);
		index = index + TACDENIAL.length() / 2;

		System.arraycopy(Util.StringToBytes(TACONLINE), 0, data, index, TACONLINE.length() / 2);
		index = index + TACONLINE.length() / 2;

		System.arraycopy(Util.StringToBytes(TACDEF), 0, data, index, TACDEF.length() / 2);
		index = index + TACDEF.length() / 2;

		return data;
	}

	/**
	 * The delete record holds only the prefixed AID; a 10-character AID yields 1 + 5 = 6 bytes,
	 * and no other field is checked.
	 */
	public byte[] toDeleteAnAIDData() {
		byte[] data;
		int index = 0;

		data = new byte[1 + aid.length() / 2];

		if (aid.length() == 0 || aid.length() % 2 == 1) {
			errorMessage = "aid length error";

			return null;
		}

		data[index] = Util.getNumLow(aid.length() / 2);
		index = index + 1;

		System.arraycopy(Util.StringToBytes(aid), 0, data, index, aid.length() / 2);
		index = index + aid.length() / 2;

		if (index != data.length) {
			errorMessage = "data length error";
			return null;
		}

		return data;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
