/*
 * Holds one public-key record in arrays sized by the constructor, and sendData serialises it into
 * one buffer with a two-byte length at offsets 6 and 7.
 */
package com.welbera.main_sdk;

public class CAPK
{
	public byte RID[] = null;
	public byte CA_PKIndex;
	public byte CA_HashAlgoIndicator;
	public byte CA_PKAlgoIndicator;
	public byte LengthOfCAPKModulus;
	public byte CAPKModulus[] = null;
	public byte LengthOfCAPKExponent;
	public byte CAPKExponent[] = null;
	public byte CAPKExpDate[] = null;
	public byte ChecksumHash[] = null;

	public CAPK() {
		RID = new byte[5];
		CAPKModulus = new byte[248];
		CAPKExponent = new byte[3];
		CAPKExpDate = new byte[3];
		ChecksumHash = new byte[20];
	}

	public byte[] sendData() {

		byte[] re = new byte[512];
		byte[] temp = new byte[1];
		// Layout: RID at 0 to 4, CA_PKIndex at 5, length at 6 and 7, CA_HashAlgoIndicator at 8,
		// CA_PKAlgoIndicator at 9, LengthOfCAPKModulus at 10, then the modulus,
		// LengthOfCAPKExponent, the exponent, 3 bytes of CAPKExpDate and 20 of ChecksumHash.
		System.arraycopy(RID, 0, re, 0, 5);
		temp[0] = CA_PKIndex;
		System.arraycopy(temp, 0, re, 5, 1);
		temp[0] = CA_HashAlgoIndicator;
		System.arraycopy(temp, 0, re, 8, 1);
		temp[0] = CA_PKAlgoIndicator;
		System.arraycopy(temp, 0, re, 9, 1);
		temp[0] = LengthOfCAPKModulus;
		System.arraycopy(temp, 0, re, 10, 1);
		// The whole modulus and exponent arrays are copied whatever their length bytes say, so
		// later offsets move only if a caller assigns arrays of another size.
		System.arraycopy(CAPKModulus, 0, re, 11, CAPKModulus.length);
		temp[0] = LengthOfCAPKExponent;
		System.arraycopy(temp, 0, re, 11 + CAPKModulus.length, 1);
		System.arraycopy(CAPKExponent, 0, re, 12 + CAPKModulus.length,
				CAPKExponent.length);
		System.arraycopy(CAPKExpDate, 0, re, 12 + CAPKModulus.length
				+ CAPKExponent.length, 3);
		System.arraycopy(ChecksumHash, 0, re, 15 + CAPKModulus.length
				+ CAPKExponent.length, 20);

		int size = 15 + CAPKModulus.length + CAPKExponent.length
				+ ChecksumHash.length;
		byte[] re1 = new byte[size];
		System.arraycopy(re, 0, re1, 0, size);
		// Counts the bytes after offset 7. With the default arrays, size is 286 and datalen 278,
		// giving 0x01, 0x16 (278/256, 278%256).
		int datalen = size - 6;
		datalen = datalen - 2;
		re1[6] = (byte) (datalen / 256);
		re1[7] = (byte) (datalen % 256);
		return re1;
	}
}
