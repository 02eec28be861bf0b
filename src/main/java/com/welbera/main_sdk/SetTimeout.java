/*
 * Builds a command with CLA 0x7E and INS 0x16 that carries timeout as two data bytes, the
 * Util.getNumHigh result first and the Util.getNumLow result second.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class SetTimeout extends Command {
    public SetTimeout(int timeout) {
        cla = 0x7e;
        ins = 0x16;

        p1 = 0;
        p2 = 0;

        sendData = new byte[]{Util.getNumHigh(timeout), Util.getNumLow(timeout)};
        le = 0;
    }

}
