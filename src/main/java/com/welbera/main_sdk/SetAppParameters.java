/*
 * Builds a command with CLA 0x7E and INS 0x44 that passes the caller's P1, P2 and data bytes
 * straight through.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class SetAppParameters extends Command {
    public SetAppParameters(byte p1, byte p2, byte[] _sendData) {
        cla = 0x7e;
        ins = 0x44;
        this.p1 = p1;
        this.p2 = p2;

        sendData = _sendData;
        le = 0;
    }

}
