/*
 * Builds a command with CLA 0x7E and INS 0x15, zero P1 and P2, and _KcvIndex as its only data
 * byte.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class GetKeyStatus_Multi extends Command {
    public GetKeyStatus_Multi(byte _KcvIndex) {
        cla = 0x7e;
        ins = 0x15;

        p1 = 0;
        p2 = 0;

        sendData = new byte[]{_KcvIndex};
        le = 0;
    }

}
