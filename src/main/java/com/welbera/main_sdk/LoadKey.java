/*
 * Builds a command with CLA 0x7E and INS 0x32 whose data is kekType, then kekIndex, then the key
 * bytes appended via Util.concat.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class LoadKey extends Command {
    public LoadKey(byte kekType, byte kekIndex, byte[] keyData) {
        cla = 0x7e;
        ins = 0x32;

        p1 = 0;
        p2 = 0;

        sendData = Util.concat(new byte[]{kekType, kekIndex}, keyData);
        le = 0;
    }

}
