/*
 * Walks source with a running offset: the track data starts at 5 after its length byte at 4, and
 * each later field starts where the previous one ended. The cardholder and card number each take
 * their size from the byte before them, and the expiry is four fixed bytes; all pieces are
 * rendered into one string.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;

public class DealTrackData
{
	/*
	 * 解析卡数据，返回包括卡号、持卡人姓名、二磁道长度与数据、有效期的字符串。
	 * mode的0x40和0x80位决定二磁道数据的格式。
	 */
	public static String dealData(byte mode, byte[] source) {

		int len = source[4] & 0xFF;
		// Rounds up to a multiple of 8, e.g. 37 gives 40; used whenever mode bit 0x80 is set,
		// whatever bit 0x40 is.
		int paddedLen = (len + 7) / 8 * 8;
		byte[] cardnumber = null;
		byte[] cardholder = null;
		byte[] track2data = null;
		byte[] expirydate = null;
		byte[] track2len = null;
		int offset = 0;
		if ((mode & 0x40) == 0) {
			if ((mode & 0x80) == 0) {
				track2data = new byte[len];
				System.arraycopy(source, 4 + 1, track2data, 0, len);
				offset = (4 + 1 + len);
			} else {
				track2data = new byte[paddedLen];
				System.arraycopy(source, 4 + 1, track2data, 0, paddedLen);
				offset = (4 + 1 + paddedLen);
				len = paddedLen;
			}
		} else {
			if ((mode & 0x80) == 0) {
				// Copies (len+1)/2 bytes, e.g. 37 gives 19, and the offset advances by the same
				// count.
				int halfLen = (len + 1) / 2;
				track2data = new byte[halfLen];
				System.arraycopy(source, 4 + 1, track2data, 0, halfLen);
				offset = (4 + 1 + halfLen);
				len = halfLen;
			} else {
				track2data = new byte[paddedLen];
				System.arraycopy(source, 4 + 1, track2data, 0, paddedLen);
				offset = (4 + 1 + paddedLen);
				len = paddedLen;
			}
		}
		
		int fieldLen = source[offset];
		offset = offset + 1;
		// A zero length leaves cardholder null and prints an empty name, while offset still moves
		// past the length byte.
		if (fieldLen == 0) {
			cardholder = null;
		} else {
			cardholder = new byte[fieldLen];
			System.arraycopy(source, offset, cardholder, 0, fieldLen);
		}
		offset = offset + fieldLen;

		fieldLen = source[offset];
		offset = offset + 1;
		cardnumber = new byte[fieldLen];
		System.arraycopy(source, offset, cardnumber, 0, fieldLen);

		offset = offset + fieldLen;
		expirydate = new byte[4];
		System.arraycopy(source, offset, expirydate, 0, 4);

		String str = "";
		str = str + "CardNumber= " + new String(cardnumber) +"\n";
		if (cardholder == null) {
			str = str + "CardHolderNmae= \n";
		} else {
			str = str + "CardHolderNmae= " +new String(cardholder)+"\n";
		}
		track2len = new byte[1];
		// len now holds the byte count actually copied, so with mode 0x40 and an original length
		// of 37 this prints 0x13 (19).
		track2len[0] = (byte) len;
		str = str + "Track 2 Len =0x" + Util.BytesToString(track2len) + "\n";
		str = str + "Track 2 Data: " + Util.BytesToString(track2data) + "\n";
		str = str + "Card Expiry Date: " + Util.BytesToString(expirydate) + "\n";
		return str;
	}
}
