/*
 * Builds a command with CLA 0x7E and INS 0x34 and zero P1 and P2, whose data is the fixed byte
 * 0x67, then KeyIndex, flag and Ckey, in that order.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class RSA extends Command {
    public RSA(byte KeyIndex, byte[] Ckey, byte flag) {
        cla = 0x7e;
        ins = 0x34;

        p1 = 0;
        p2 = 0;

        sendData = Util.concat(Util.concat(new byte[]{0x67, KeyIndex}, new byte[]{flag}), Ckey);
        le = 0;
    }

}
