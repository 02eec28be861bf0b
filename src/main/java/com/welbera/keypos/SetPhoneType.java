/*
 * Builds the one-byte command that tells the device the phone's platform.
 */
package com.welbera.keypos;

public class SetPhoneType extends Command {

	public enum PhoneType {
		Android
	}

	/**
	 * 设置手机类型: one byte, the type's number.
	 */
	public SetPhoneType(PhoneType type) {
		cla = (byte) 0x7E;
		ins = (byte) 0x44;
		p1 = (byte) 0x09;
		p2 = 0x00;
		// The enum ordinal is the byte sent, so Android sends 0; reordering constants changes it.
		sendData = new byte[]{(byte) type.ordinal()};
		le = 0;
	}
}
