/*
 * Tests the PMEngine calls that no screen makes, each run after a real sign-in through the
 * launched login activity against the PayServer stub. Some tests call PMEngine directly and check
 * the result code. The reader tests pair the Vi218 stub through the Robolectric shadows and watch
 * the link through the BluetoothManager singleton. Errors and payment statuses come back through
 * the static PMEngine.Events handler, which each test replaces with its own collector. Because
 * that handler is process-wide shared state, it must be set before the call it is meant to
 * observe.
 */
package ru.elsatra.PMCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welbera.bluetooth.BluetoothManager;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.elsatra.PMCore.Network.Rest.Models.Requests.CheckCardRejectStatusRequest;
import ru.elsatra.PayMe.Await;
import ru.elsatra.PayMe.SignedIn;
import stubs.StartApp;
import stubs.server.PayServer;
import stubs.vi218.ShadowReaderAdapter;
import stubs.vi218.ShadowReaderDevice;
import stubs.vi218.Vi218Reader;

/** PMEngine's public calls that no screen makes, after a sign-in through the app. */
@RunWith(RobolectricTestRunner.class)
public class PMEngineSdkCallsTest {

    @Test
    public void slipChequeAndCardRejectStatusReturnTheServersAnswer() throws Exception {
        Activity login = StartApp.launch();
        PayServer server = PayServer.start();
        // The server is reset after it starts, so the sign-in and the payment added below run
        // against a freshly reset stub.
        server.reset();
        SignedIn.signIn(login, "9001234567", "secret1", false);
        PayServer.Payment paid = new PayServer.Payment();
        paid.id = "65a1f0c2e4b0a1b2c3d4e5f6";
        paid.login = "79001234567";
        // Integer division drops the milliseconds: 1700000000123 / 1000 * 1000 gives
        // 1700000000000, a whole-second date.
        paid.date = new Date(System.currentTimeMillis() / 1000 * 1000);
        paid.pan = "411111******1111";
        paid.amount = 150.0;
        server.addPayment(paid);
        List<String> errors = new ArrayList<>();
        // Only errorOccured is overridden, so any other engine event goes to the base class and is
        // not recorded here.
        PMEngine.Events = new PMEngineEvents() {
            @Override
            public void errorOccured(int code, String message) {
                errors.add(code + " " + message);
            }
        };

        // A known payment id yields a result whose code is 0.
        assertEquals(0, PMEngine.getSlipCheque(paid.id).code);
        // An unknown id yields null rather than a result with an error code, and the reason
        // arrives through errorOccured instead.
        assertNull(PMEngine.getSlipCheque("000000000000000000000000"));
        // The list holds exactly one entry, so the successful call above raised no error and the
        // failed one raised code 1.
        assertEquals(List.of("1 Платёж не найден"), errors);

        // Even an empty request object comes back with code 0 from the stub.
        assertEquals(0, PMEngine.checkCardRejectStatus(new CheckCardRejectStatusRequest()).code);
    }

    /** The TMS's minimum app version: 1.0.10 is older than this SDK's 1.1.0. */
    @Test
    public void checkVersionTakesAnOlderVersionWithATwoDigitPartAsOlder() {
        // true means this SDK meets the minimum version 1.0.10.
        assertTrue(PMEngine.checkVersion("1.0.10"));
    }

    @Test
    @Config(shadows = {ShadowReaderDevice.class, ShadowReaderAdapter.class})
    public void disconnectReaderRxLetsTheVi218Go() throws Exception {
        // The stub reader's serial 12345678 is 0xBC614E, which is why the engine reports it below
        // as "bc614e".
        Vi218Reader.pair("Vi218-0042", "00:11:22:33:44:55", "12345678");
        Activity login = StartApp.launch();
        PayServer.start().reset();
        SignedIn.signIn(login, "9001234567", "secret1", false);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // blockingFirst waits for the first emission, which is the connected reader's serial as
        // lowercase hex.
        assertEquals("bc614e", PMEngine.connectReaderRx(login, device).blockingFirst());
        assertTrue(BluetoothManager.getInstance(login).isBTConnected());

        // The Rx disconnect emits true, and the shared Bluetooth link is closed by the time it
        // does.
        assertTrue(PMEngine.disconnectReaderRx().blockingFirst());
        assertFalse(BluetoothManager.getInstance(login).isBTConnected());
    }

    @Test
    @Config(shadows = {ShadowReaderDevice.class, ShadowReaderAdapter.class})
    public void connectReaderConnectsTheSavedReader() throws Exception {
        Vi218Reader.pair("Vi218-0042", "00:11:22:33:44:55", "12345678");
        Activity login = StartApp.launch();
        PayServer.start().reset();
        // The saved reader must be in the "bluetooth" preferences before sign-in, stored as JSON
        // with a name and an address.
        login.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit()
                .putString("Device", "{\"name\":\"Vi218-0042\",\"address\":\"00:11:22:33:44:55\"}").apply();
        SignedIn.signIn(login, "9001234567", "secret1", false);
        // A thread-safe list, so the engine's callbacks can append to it while Await reads it from
        // the test thread.
        List<PMEngine.PMStatus> statuses = new CopyOnWriteArrayList<>();
        PMEngine.Events = new PMEngineEvents() {
            @Override
            public void paymentStatusUpdated(PMEngine.PMStatus status, Object addInfo) {
                statuses.add(status);
            }
        };

        // the saved reader, as the new payment form finds it
        String saved = login.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).getString("Device", "");
        // The device is looked up by the address parsed out of the saved JSON, which is
        // "00:11:22:33:44:55".
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(new JSONObject(saved).getString("address"));
        // Unlike connectReaderRx, this call returns nothing, so progress is seen only through
        // paymentStatusUpdated and the serial getter.
        PMEngine.connectReader(login, device);
        Await.until("the reader connected", () -> statuses.contains(PMEngine.PMStatus.ReaderConnectionSuccess)
                && "bc614e".equals(PMEngine.getReaderSn()));
        // Exact equality: only these two statuses, in this order, and no others.
        assertEquals(List.of(PMEngine.PMStatus.ReaderConnecting, PMEngine.PMStatus.ReaderConnectionSuccess), statuses);
        assertTrue(BluetoothManager.getInstance(login).isBTConnected());
    }
}
