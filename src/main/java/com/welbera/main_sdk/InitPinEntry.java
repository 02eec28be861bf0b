/*
 * Builds a command with CLA 0x7E and INS 0x30 that sends the caller's bytes as its data.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class InitPinEntry extends Command {
    public InitPinEntry(byte[] data) {
        cla = 0x7e;
        ins = 0x30;

        p1 = 0;
        p2 = 0;

        sendData = data;
        le = 0;
    }

}
