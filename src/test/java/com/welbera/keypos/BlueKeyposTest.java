/*
 * Robolectric tests of BlueKeypos commands over a paired Vi218Reader, and of the time field of a
 * purchase command. The first makes the reader answer busy once before a wake and once before a
 * serial number request and expects both commands to complete, the serial coming back as its ASCII
 * digits. The second moves the default time zone to one where the local hour is 18 and checks that
 * byte 3 of the EcForPurchase data, printed as hex, reads the local hour, so the hour is coded in
 * BCD.
 */
package com.welbera.keypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welbera.bluetooth.BluetoothManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import stubs.vi218.Vi218Reader;

/** BlueKeypos over the stand-in Vi218: the commands of the SDK and their replies. */
@RunWith(RobolectricTestRunner.class)
public class BlueKeyposTest {

    @After
    public void closeTheLink() {
        // the SDK's Bluetooth link is a process-wide singleton
        BluetoothManager.getInstance(RuntimeEnvironment.getApplication()).stopBluetoothSync();
    }

    @Test
    public void busyReplyIsSentOnceMore() throws Exception {
        Vi218Reader reader = Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:55", "12345678");
        BlueKeypos keypos = new BlueKeypos(RuntimeEnvironment.getApplication());
        assertTrue(keypos.connectDevice("00:11:22:33:44:55"));

        reader.busyOnce();
        keypos.executeWake(3);
        reader.busyOnce();
        byte[] serial = keypos.executeWithoutWake(new GetDeviceSN(), 3);
        assertEquals("12345678", new String(serial, StandardCharsets.US_ASCII));
    }

    @Test
    public void purchaseTimeHasTheHourOfTheDay() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone where it is now 18 o'clock
            int offset = (18 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
            // Offsets above 12 are made negative so the zone lies within GMT-11 to GMT+12; an
            // offset of 20 becomes GMT-4.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
            byte[] data = new EcForPurchase("").sendData;
            // yy MM dd HH mm ss as two-digit pairs
            assertEquals(new SimpleDateFormat("HH").format(new Date()), String.format("%02X", data[3]));
        } finally {
            // Restored so the other tests in the same JVM keep the real zone.
            TimeZone.setDefault(zone);
        }
    }
}
