/*
 * Runs a chip-card payment through the Pos600 stub reader, chosen in the settings spinner, from
 * the new payment form to the payment screen's success step. It then checks the payment recorded
 * by the server and the online result the reader received. A second test calls
 * Pos600Reader.transactionResult directly with host data that is not hex. waitFor advances the
 * main looper by 100 ms on each poll, so the app's timers and animations move on while the test
 * waits.
 */
package ru.elsatra.PayMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.elsatra.PMCore.Devices.Readers.Feitian.Pos600Reader;
import ru.elsatra.PayMe.Views.Payment.ViewSuccessStep;
import stubs.StartApp;
import stubs.pos600.Pos600Device;
import stubs.server.PayServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityPaymentPos600Test {

    @Test
    public void chipCardPaymentWithThePos600ChosenInSettings() throws Exception {
        // The reader step's animations loop until the reader answers: frames come as time passes
        // (waitFor), not all at once.
        ShadowChoreographer.setPaused(true);
        // The stub reader is paired under its name, address and decimal serial, with a chip card
        // already inserted.
        Pos600Device reader = Pos600Device.pair("EP_0001", "00:11:22:33:44:55", "600000123",
                new Pos600Device.ChipCard("4111111111111111", "9F34031F0302"));
        Activity login = StartApp.launch();
        PayServer server = PayServer.start();
        server.reset();
        ActivityMain main = SignedIn.main(login);

        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer position 3 opens settings.
        drawer.performItemClick(null, 3, 3);
        Spinner spinner = main.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selecting the reader by its name saves it to the "bluetooth" preferences; the wait
            // below confirms the address was stored.
            if ("EP_0001".equals(spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
        }
        waitFor("the reader saved", () -> main.getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
                .getString("Device", "").contains("00:11:22:33:44:55"));

        // Drawer position 1 returns to the new payment form.
        drawer.performItemClick(null, 1, 1);
        ((EditText) main.findViewById(R.id.tbxAmount)).setText("100");
        ((EditText) main.findViewById(R.id.tbxDescription)).setText("Кофе");
        while (shadowOf(main).getNextStartedActivity() != null) ;  // the permission requests of settings
        main.findViewById(R.id.btnNext).performClick();
        // Next only starts an intent; the payment activity is built from it here.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPayment.class.getName(), next.getComponent().getClassName());
        ActivityPayment payment = Robolectric.buildActivity(ActivityPayment.class, next).setup().get();

        FrameLayout steps = payment.findViewById(R.id.layout_root);
        waitFor("the success screen", () -> steps.getChildAt(0) instanceof ViewSuccessStep);
        List<PayServer.Payment> payments = server.payments();
        assertEquals(1, payments.size());
        assertEquals(100.0, payments.get(0).amount, 0.001);
        // The PAN is stored masked, keeping the first six and the last four digits.
        assertEquals("411111******1111", payments.get(0).pan);
        // The serial reaches the server as the lowercase hex form of the decimal serial.
        assertEquals(Integer.toHexString(600000123), payments.get(0).deviceSerial);
        // The reader received "00" as its online result.
        assertEquals("00", reader.onlineResult());
    }

    /** EMV data from the host that is not hex never reaches the card, and is no success either. */
    @Test
    public void hostDataThatIsNotHexIsAnError() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // "8A02303Z" ends in Z, which is not a hex digit; a non-null result means an error was
        // returned.
        assertNotNull(new Pos600Reader(device).transactionResult(true, "8A02303Z"));
    }

    /** The user waits: the app's timers and animations run as time passes. */
    private static void waitFor(String what, BooleanSupplier condition) {
        // Each poll first advances the main looper by 100 ms and then tests the condition.
        Await.until(what, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
