/*
 * Builds a command with CLA 0x80 and INS 0x15 and P2 set to keyAlt, whose data is keyType,
 * checkType and then key. checkValue is appended only when keyType is 0x01 and checkValue is
 * non-null; otherwise it is dropped.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class UpdateKeyCMD extends Command {
    public UpdateKeyCMD(byte keyAlt, byte keyType, byte[] key, byte checkType, byte[] checkValue) {
        cla = (byte) 0x80;
        ins = 0x15;

        p1 = 0;
        p2 = keyAlt;

        byte[] temp = new byte[]{keyType, checkType};

        if (keyType == 0x01 && checkValue != null)
            sendData = Util.concat(Util.concat(temp, key), checkValue);
        else
            sendData = Util.concat(temp, key);
        le = 0;
    }

}
