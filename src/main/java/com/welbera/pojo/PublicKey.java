/*
 * Holds a public key entry as hex strings keyed by a 5-byte RID and a one-byte index, and turns it
 * into add and delete records. Callers set the fields and then call a builder. Each builder checks
 * lengths and returns null with errorMessage set on failure; otherwise it writes the fields in
 * order at a running index into a preallocated array. The two add builders share the same size
 * formula, and toAddAPublicKeyData also copies expire before the hash.
 */
package com.welbera.pojo;

import com.welbera.api.util.Util;

public class PublicKey {

	private String rid;
	private byte publicKeyIndex;
	private String publicKeyModulus;
	private String publicKeyExponent;
	private String hash;
	private String expire = "";

	/**
	 * Set only by a failing builder and never reset, so it is meaningful after a null return.
	 */
	private String errorMessage;

	public PublicKey() {
		rid = "";
		publicKeyIndex = 0x00;
		publicKeyModulus = "";
		publicKeyExponent = "";
		hash = "";

		errorMessage = "";
	}

	public void setRID(String rid) {
		this.rid = rid;
	}

	public void setPublicKeyIndex(byte publicKeyIndex) {
		this.publicKeyIndex = publicKeyIndex;
	}

	public void setPublicKeyModulus(String publicKeyModulus) {
		this.publicKeyModulus = publicKeyModulus;
	}

	public void setPublicKeyExponent(String publicKeyExponent) {
		this.publicKeyExponent = publicKeyExponent;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * Layout: RID, index, a 2-byte length, two 0x01 bytes, prefixed modulus, prefixed exponent,
	 * then the 20-byte hash.
	 */
	public byte[] toAddAPublicKeyData() {
		byte[] data;
		int index = 0;

		// Example: a 256-character modulus and a 2-character exponent give 5 + 6 + 128 + 1 + 1 +
		// 20 = 161 bytes.
		data = new byte[rid.length() / 2 + 1 + 2 + 1 + 1 + 1 + publicKeyModulus.length() / 2 + 1
				+ publicKeyExponent.length() / 2 + hash.length() / 2];

		// The RID must be exactly 5 bytes, which the fixed subtraction of 8 in the length field
		// relies on.
		if (rid.length() != 10) {
			errorMessage = "rid length should be 10";

			return null;
		}

		if (publicKeyModulus.length() == 0 || publicKeyModulus.length() % 2 == 1) {
			errorMessage = "publicKeyModulus length error";

			return null;
		}

		if (publicKeyExponent.length() == 0 || publicKeyExponent.length() % 2 == 1) {
			errorMessage = "publicKeyExponent length error";

			return null;
		}

		if (hash.length() != 40) {
			errorMessage = "hash length should be 40";

			return null;
		}

		System.arraycopy(Util.StringToBytes(rid), 0, data, index, rid.length() / 2);
		index = index + rid.length() / 2;

		data[index] = publicKeyIndex;
		index = index + 1;

		// The length counts every byte after itself: the total minus 5 RID bytes, the index byte
		// and the 2 length bytes. For 161 bytes it writes 153, as 0x00 then 0x99.
		data[index] = Util.getNumHigh(data.length - 8);
		index = index + 1;
		data[index] = Util.getNumLow(data.length - 8);
		index = index + 1;

		data[index] = 0x01;
		index = index + 1;

		data[index] = 0x01;
		index = index + 1;

		data[index] = Util.getNumLow(publicKeyModulus.length() / 2);
		index = index + 1;

		System.arraycopy(Util.StringToBytes(publicKeyModulus), 0, data, index, publicKeyModulus.length() / 2);
		index = index + publicKeyModulus.length() / 2;

		data[index] = Util.getNumLow(publicKeyExponent.length() / 2);
		index = index + 1;

		System.arraycopy(Util.StringToBytes(publicKeyExponent), 0, data, index, publicKeyExponent.length() / 2);
		index = index + publicKeyExponent.length() / 2;

		System.arraycopy(Util.StringToBytes(expire), 0, data, index, expire.length() / 2);
		index = index + expire.length() / 2;

		System.arraycopy(Util.StringToBytes(hash), 0, data, index, hash.length() / 2);
		index = index + hash.length() / 2;

		if (index != data.length) {
			errorMessage = "data length error";

			return null;
		}

		return data;
	}

	/**
	 * Same checks, size and layout as toAddAPublicKeyData, except that the hash is written
	 * straight after the exponent.
	 */
	public byte[] toAddAPublicKeyDataNew() {
		byte[] data;
		int index = 0;

		data = new byte[rid.length() / 2 + 1 + 2 + 1 + 1 + 1 + publicKeyModulus.length() / 2 + 1
						+ publicKeyExponent.length() / 2 + hash.length() / 2];

		if (rid.length() != 10) {
			errorMessage = "rid length should be 10";
			return null;
		}

		if (publicKeyModulus.length() == 0 || publicKeyModulus.length() % 2 == 1) {
			errorMessage = "publicKeyModulus length error";
			return null;
		}

		if (publicKeyExponent.length() == 0 || publicKeyExponent.length() % 2 == 1) {
			errorMessage = "publicKeyExponent length error";
			return null;
		}

		if (hash.length() != 40) {
			errorMessage = "hash length should be 40";
			return null;
		}

		System.arraycopy(Util.StringToBytes(rid), 0, data, index, rid.length() / 2);
		index = index + rid.length() / 2;

		data[index] = publicKeyIndex;
		index = index + 1;

		data[index] = Util.getNumHigh(data.length - 8);
		index = index + 1;
		data[index] = Util.getNumLow(data.length - 8);
		index = index + 1;

		data[index] = 0x01;
		index = index + 1;

		data[index] = 0x01;
		index = index + 1;

		data[index] = Util.getNumLow(publicKeyModulus.length() / 2);
		index = index + 1;

		System.arraycopy(
				Util.StringToBytes(publicKeyModulus), 0, data, index, publicKeyModulus.length() / 2);
		index = index + publicKeyModulus.length() / 2;

		data[index] = Util.getNumLow(publicKeyExponent.length() / 2);
		index = index + 1;

		System.arraycopy(
				Util.StringToBytes(publicKeyExponent), 0, data, index, publicKeyExponent.length() / 2);
		index = index + publicKeyExponent.length() / 2;

		System.arraycopy(Util.StringToBytes(hash), 0, data, index, hash.length() / 2);
		index = index + hash.length() / 2;

		if (index != data.length) {
			errorMessage = "data length error";
			return null;
		}

		return data;
	}

	/**
	 * The delete record is the 5 RID bytes followed by the index byte, 6 bytes in total; modulus,
	 * exponent and hash are not checked.
	 */
	public byte[] toDeleteAPublicKeyData() {
		byte[] data;
		int index = 0;

		data = new byte[rid.length() / 2 + 1];

		if (rid.length() != 10) {
			errorMessage = "rid length should be 10";

			return null;
		}

		System.arraycopy(Util.StringToBytes(rid), 0, data, index, rid.length() / 2);
		index = index + rid.length() / 2;

		data[index] = publicKeyIndex;
		index = index + 1;

		return data;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
