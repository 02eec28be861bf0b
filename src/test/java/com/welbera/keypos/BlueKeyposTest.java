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
}
