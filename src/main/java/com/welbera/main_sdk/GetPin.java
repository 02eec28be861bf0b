/*
 * Builds a command with CLA 0x80 and INS 0x18, P1 0, the caller's P2, and the fixed data bytes 33,
 * 0.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class GetPin extends Command {
    public GetPin(byte _p2) {
        cla = (byte) 0x80;
        ins = 0x18;

        p1 = 0;
        p2 = _p2;

        sendData = new byte[]{33, 0};
        le = 0;
    }

}
