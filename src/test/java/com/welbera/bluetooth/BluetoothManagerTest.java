/*
 * Robolectric tests that pair Vi218Reader devices and drive the process-wide BluetoothManager
 * through connect, broadcast, send and receive. The first shows that an ACL disconnect of an
 * unrelated device keeps the reader link, and that asking for a second reader is refused once
 * while the first socket is closed, then granted. The second cuts one reply frame short and
 * expects the receive to give null with a timeout message and the busy flag cleared.
 */
package com.welbera.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.welbera.keypos.GetDeviceSN;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.vi218.Vi218Reader;

/** The SDK's Bluetooth link to the stand-in Vi218. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

    private final BluetoothManager manager = BluetoothManager.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void closeTheLink() {
        // the SDK's Bluetooth link is a process-wide singleton
        manager.stopBluetoothSync();
    }

    @Test
    public void otherDevicesLeaveTheLinkAsItIs() {
        Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:55", "12345678");
        Vi218Reader.pair("Vi218-0002", "00:11:22:33:44:66", "87654321");
        assertTrue(manager.startBluetoothSync("", "00:11:22:33:44:55"));

        // a headset disconnects from the phone
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:BB:CC:DD:EE");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        // Runs the queued broadcast on the main looper so the manager's receiver has handled it
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isBTConnected("00:11:22:33:44:55"));

        // another reader is refused; the link to the first one is closed, not left open
        BluetoothSocket first = manager.getBluetoothSocket();
        assertFalse(manager.startBluetoothSync("", "00:11:22:33:44:66"));
        assertFalse(first.isConnected());
        // The same request is now granted, with the first link already closed.
        assertTrue(manager.startBluetoothSync("", "00:11:22:33:44:66"));
    }

    @Test
    public void frameCutShortTimesOut() throws Exception {
        Vi218Reader reader = Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:55", "12345678");
        assertTrue(manager.startBluetoothSync("", "00:11:22:33:44:55"));
        reader.cutOnce();
        assertTrue(manager.bluetoothSend(new GetDeviceSN().onSend()));

        // On its own thread so that a receive which never returns fails the test after ten seconds
        // instead of hanging it.
        FutureTask<byte[]> recv = new FutureTask<>(() -> manager.bluetoothRecv(1));
        new Thread(recv).start();
        assertNull(recv.get(10, TimeUnit.SECONDS));
        assertEquals("read timeout", manager.getBluetoothErrMsg());
        assertFalse(manager.getBusyFlag());
    }
}
