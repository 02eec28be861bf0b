/*
 * End-to-end Robolectric test of PMEngine.getGiftData. A paired Vi218Reader holds a magnetic
 * stripe card, the app is launched, PayServer reset, the reader saved in preferences and the user
 * signed in. One listener collects both gift data and errors into one list, so a single expected
 * element shows the call delivered the track text and raised no error. Await.until waits, since
 * the callbacks arrive on worker threads.
 */
package ru.elsatra.PMCore;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.welbera.bluetooth.BluetoothManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.elsatra.PayMe.Await;
import ru.elsatra.PayMe.Engine.Helpers.BluetoothHelper;
import ru.elsatra.PayMe.Engine.Models.BluetoothDeviceData;
import ru.elsatra.PayMe.SignedIn;
import stubs.StartApp;
import stubs.server.PayServer;
import stubs.vi218.ShadowReaderAdapter;
import stubs.vi218.ShadowReaderDevice;
import stubs.vi218.Vi218Reader;

/** PMEngine.getGiftData: a gift (magnetic stripe) card read by the saved Vi218 and decoded by the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderDevice.class, ShadowReaderAdapter.class})
public class PMEngineGiftDataTest {

    @After
    public void closeTheLink() {
        // the SDK's Bluetooth link is a process-wide singleton
        BluetoothManager.getInstance(RuntimeEnvironment.getApplication()).stopBluetoothSync();
    }

    @Test
    public void stripeCardGivesTheServersDecodedData() throws Exception {
        Vi218Reader reader = Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:55", "12345678");
        // The same track text is what giftDataReceived is expected to deliver at the end.
        reader.insert(new Vi218Reader.StripeCard("", "6048123412345678=30010000000000000"));
        Activity login = StartApp.launch();
        PayServer.start().reset();
        // saved as the settings screen saves a chosen reader
        login.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit()
                .putString("Device", new Gson().toJson(new BluetoothDeviceData("Vi218-0001", "00:11:22:33:44:55"))).apply();
        SignedIn.signIn(login, "9001234567", "secret1", false);
        // Copy-on-write because callbacks add from worker threads while the test thread reads the
        // list.
        List<String> received = new CopyOnWriteArrayList<>();
        PMEngine.Events = new PMEngineEvents() {
            @Override
            public void giftDataReceived(String data) {
                received.add(data);
            }

            @Override
            public void errorOccured(int code, String message) {
                // Errors go into the same list as text, so an error fails the assertion with its
                // code and message shown.
                received.add(code + " " + message);
            }
        };

        // The device comes from BluetoothHelper.getDevice on the same activity whose preferences
        // were written above.
        PMEngine.getGiftData(login, BluetoothHelper.getDevice(login));
        Await.until("the gift card's data", () -> !received.isEmpty());
        assertEquals(List.of("6048123412345678=30010000000000000"), received);
    }
}
