package com.welbera.api.util;

/**
 * Byte and hex helpers of the keypos protocol: two-byte numbers are high byte first unless the
 * caller swaps the arguments (the frame length is low byte first).
 */
public class Util {

	/**
	 * How a key is sent to the device (UpdateKey).
	 */
	public enum EncryptedMode {
		NONE, ECB
	}

	/**
	 * Upper-case hex, two digits per byte, no separators; null gives "".
	 * Example: {0x90, 0x00} gives "9000".
	 */
	public static String BytesToString(byte[] b) {
		if (b == null)
			return "";
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte v : b) {
			sb.append(String.format("%02X", v & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Hex text (either case) to bytes, two digits per byte; "" gives an empty array.
	 * Example: "0643" gives {0x06, 0x43}.
	 */
	public static byte[] StringToBytes(String hex) {
		if (hex == null)
			return null;
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}

	/**
	 * a followed by b; a null part counts as empty.
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		if (a == null)
			a = new byte[0];
		if (b == null)
			b = new byte[0];
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * The unsigned 16-bit number hi * 256 + lo, e.g. (0x90, 0x00) gives 0x9000.
	 */
	public static int getInteger(byte hi, byte lo) {
		return ((hi & 0xFF) << 8) | (lo & 0xFF);
	}

	public static byte getNumHigh(int v) {
		return (byte) ((v >> 8) & 0xFF);
	}

	public static byte getNumLow(int v) {
		return (byte) (v & 0xFF);
	}

	/**
	 * count bytes of src from begin.
	 */
	public static byte[] subbytes(byte[] src, int begin, int count) {
		byte[] ret = new byte[count];
		System.arraycopy(src, begin, ret, 0, count);
		return ret;
	}
}
