/*
 * Builds a command with CLA 0x80 and INS 0x18, P1 fixed at 1 and P2 at 0; the two arguments become
 * data bytes, not header bytes.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class GetPinBlock_Multi extends Command {
    public GetPinBlock_Multi(byte _p1, byte _p2) {
        cla = (byte) 0x80;
        ins = 0x18;

        p1 = 1;
        p2 = 0;

        sendData = new byte[]{_p1, _p2};
        le = 0;
    }

}
