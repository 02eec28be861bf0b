/*
 * Round-trips amounts through composeBalance and parseBalance: twelve digits in cents, 99.99
 * giving 000000009999, 3.01 minus 1.01 giving exactly 2.00, and negatives keeping their sign.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BankProcessTest {

    @Test
    public void composedBalanceKeepsEveryCentAndTheSign() {
        assertEquals("000000009999", BankProcess.Util.composeBalance(99.99));
        assertEquals("000000000200", BankProcess.Util.composeBalance(BankProcess.Util.parseBalance("000000000301") - 1.01));
        assertEquals(-5.5, BankProcess.Util.parseBalance(BankProcess.Util.composeBalance(-5.5)), 0);
        assertEquals(-0.5, BankProcess.Util.parseBalance(BankProcess.Util.composeBalance(-0.5)), 0);
    }
}
