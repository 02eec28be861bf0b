/*
 * Builds a command with CLA 0x7E and INS 0x33 whose data is the low number byte then the high one;
 * the last two arguments fill P2 then P1.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class GetCardInfo_Multi extends Command {
    public GetCardInfo_Multi(byte _numHigh, byte _numLow, byte _p2, byte _p1) {
        cla = 0x7e;
        ins = 0x33;

        p1 = _p1;
        p2 = _p2;

        sendData = new byte[]{_numLow, _numHigh};
        le = 0;
    }

}
