package com.welbera.keypos;

public class UpdateFirmware extends Command {

	public enum PackageState {
		FirstPackage, OtherPackage, LastPackage
	}

	/**
	 * One firmware packet, its place in the series in P1 (0 first, 1 other, 2 last).
	 */
	public UpdateFirmware(PackageState state, byte[] data) {
		cla = (byte) 0x80;
		ins = (byte) 0x19;
		p1 = (byte) state.ordinal();
		p2 = 0x00;
		sendData = data;
		le = 0;
	}
}
