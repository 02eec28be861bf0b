/*
 * Process-wide static state for the reader commands. updateCmd stores the Command that
 * run_command.run_thread later executes through getCmd. run_thread copies EMV Step1 and Step2
 * replies into icTransStep1Data and icTransStep2Data.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

import com.welbera.keypos.Command;

public class demoUtil {
    /**
     * Shared by every caller. getCmd returns null until updateCmd has been called.
     */
    private static Command cmd;
    /**
     * Each EMV step reply replaces the array held here with a new copy.
     */
    public static byte[] icTransStep1Data;
    public static byte[] icTransStep2Data;
    public static final int CHOOSE_COMMAND = 101;
    public static final int CHOOSE_SUBCOMMAND = 102;

    public static final int INPUT_GET_PIN = 202;
    public static final int INPUT_CREDIT_FOR_LOAD = 204;
    public static final int INPUT_SET_INFO = 200;
    public static final int INPUT_UPDATE_KEY = 201;
    public static final int INPUT_UPDATE_APP_ID = 203;

    public static String cmdData ;
    public static final String icTransKey = "YOUR_IC_TRANS_KEY";

    public static void updateCmd(Command _cmd) {
        cmd = _cmd;
    }

    public static Command getCmd() {
        return cmd;
    }

    public static final String MAIN_COMMAND = "main_command";
    public static final String SUB_COMMAND = "sub_command";
}
