/*
 * Holds reader commands and their sub-commands as display text. Column 0 of each row is the
 * command, so a sub-command's id is its column minus one: in the Start EMV row, Step2 sits in
 * column 2 and has id 1.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

/**
 * Each row: a command label as ChooseSubcommand.initCmd matches it, then its sub-commands, listed
 * in the order of their ids (0, 1, ...).
 */
public class Const {
    /**
     * Rows differ in length, from 3 entries (Get Pin) to 15 (Update Key), so an index valid in one
     * row can run past the end of another.
     */
    public static String[][] arr_cmd = {
            {"Update Key", "plain text", "complete data none mackey", "only pin", "only track",
                    "complete data unecrypted", "complete data", "winner pin", "winner track",
                    "entry dukpt", "entry emv dukpt", "download taks pin dek key",
                    "download taks track dek key", "download taks emvpin dek key",
                    "download taks emvdata dek key"},
            {"Start EMV", "Step1", "Step2", "Step3"},
            {"Get Pin", "dukpt plaintext pin", "winner plaintext pin"},
            {"APDU Operation", "power on", "apdu exchange", "power off"},
            {"Get Card Info", "plaintext pan sn", "plaintext", "encrypted", "hex string"},
            {"AID Operation", "add aid", "del aid", "clear aid"},
            {"PublicKey Operation", "add pk", "del pk", "clear pk"}};
}
