/*
 * Drives a full sign-in, reader pairing and six card payments through the app's screens, checking
 * that the reader update offer stays hidden for five payments, shows after the sixth, and once
 * accepted sends the same three commands to the payment server's record and to the reader. The pay
 * helper opens the new payment form from the drawer, fills it, presses Next, builds the payment
 * activity from the started intent and waits for the success step. Every wait goes through
 * waitFor, which moves the main looper clock on each poll so the app's timers and looping
 * animations progress.
 */
package ru.elsatra.PayMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.welbera.bluetooth.BluetoothManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PayMe.Views.Payment.ViewSuccessStep;
import stubs.StartApp;
import stubs.server.PayServer;
import stubs.vi218.ShadowReaderAdapter;
import stubs.vi218.ShadowReaderDevice;
import stubs.vi218.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderDevice.class, ShadowReaderAdapter.class})
public class ActivityPaymentUpdateTest {

    // offer() matches this exact text, so if the app's wording changes, offer() returns null and
    // the wait for the offer times out.
    private static final String OFFER = "Для вашего ридера доступны обновления. Обновить сейчас?";

    /** A new process: PMEngine keeps its update manager (and the preferences it was given) for the process's life. */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(PMEngine.class, "upMan", null);
    }

    @Test
    public void updateOfferedAfterFiveIgnoredPaymentsRunsTheTmsUpdate() throws Exception {
        // the reader step's animations loop until the reader answers: frames come as time passes
        ShadowChoreographer.setPaused(true);
        Vi218Reader reader = Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:01", "12345678");
        // Each of the six payments reads this one card, so it stays inserted for the whole test.
        reader.insert(new Vi218Reader.ChipCard("4276123412341234", "5F2403301231", false));
        Activity login = StartApp.launch();
        PayServer server = PayServer.start();
        // The loop below expects the server's payment count to be 1 after the first payment, which
        // relies on starting from this reset.
        server.reset();
        ActivityMain main = SignedIn.main(login);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Robolectric lays out no list rows by itself; populateItems creates them so getChildAt
        // returns a view to click.
        shadowOf(drawer).populateItems();
        // Drawer position 3 is followed by the spinner choice; the wait below passes only once the
        // paired reader's address is saved under "Device" in the "bluetooth" preferences.
        drawer.performItemClick(drawer.getChildAt(3), 3, drawer.getItemIdAtPosition(3));
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(0);
        waitFor("the reader saved", () -> main.getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
                .getString("Device", "").contains("00:11:22:33:44:01"));

        // the TMS has an update before each payment; the engine lets the first five go by
        for (int i = 1; i <= 5; i++) {
            pay(main);
            // Each payment adds exactly one server payment, so after payment i the server must
            // hold i.
            assertEquals(i, server.payments().size());
            assertNull(offer());
        }
        pay(main);
        waitFor("the update offer", () -> offer() != null);
        // The offer may appear while the sixth payment's reader link is still open, so the test
        // accepts only after the link is released.
        waitFor("the reader let go", () -> !BluetoothManager.getInstance(main).isBTConnected());
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The update counts as finished only when the latest dialog carries this final message.
        waitFor("the update's end", () -> "Обновление завершено.".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        List<String> update = List.of("80150001001000112233445566778899AABBCCDDEEFF0000",
                "8015000200100123456789ABCDEFFEDCBA98765432100000", "7E4402010000");
        // The server records every command it sent, in order, and must hold exactly these three.
        assertEquals(update, server.tmsSent());
        List<String> kept = reader.apdus();
        // The reader keeps every command from all six payments too, so only its last three are
        // compared, which also proves nothing reached it after the update.
        assertEquals(update, kept.subList(kept.size() - 3, kept.size()));
    }

    /** A 100 ₽ payment with the chip card in the reader, from the new payment form to the success screen. */
    private static void pay(ActivityMain main) {
        // A payment begins only when the previous one has released the reader link.
        waitFor("the reader free", () -> !BluetoothManager.getInstance(main).isBTConnected());
        ListView drawer = main.findViewById(R.id.left_drawer);
        shadowOf(drawer).populateItems();
        // Drawer position 1 opens the new payment form.
        drawer.performItemClick(drawer.getChildAt(1), 1, drawer.getItemIdAtPosition(1));
        ((EditText) main.findViewById(R.id.tbxAmount)).setText("100");
        ((EditText) main.findViewById(R.id.tbxDescription)).setText("Кофе");
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.btnNext).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPayment.class.getName(), next.getComponent().getClassName());
        // Robolectric records a started activity but does not create it, so the payment screen is
        // built from the intent here.
        ActivityPayment payment = Robolectric.buildActivity(ActivityPayment.class, next).setup().get();
        FrameLayout steps = payment.findViewById(R.id.layout_root);
        // The payment has finished when the root frame's first child is the success step.
        waitFor("the success screen", () -> steps.getChildAt(0) instanceof ViewSuccessStep);
    }

    /** The user waits: the app's timers and animations run as time passes. */
    private static void waitFor(String what, BooleanSupplier condition) {
        Await.until(what, () -> {
            // Await already idles 20 ms before each check, so each poll moves app time by about
            // 120 ms in all.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private static AlertDialog offer() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null for a dismissed offer or for any other dialog, so the assertNull checks
        // inside the loop fail only while the offer is showing.
        return dialog != null && OFFER.equals(message(dialog)) && dialog.isShowing() ? dialog : null;
    }

    private static String message(AlertDialog dialog) {
        // Gives null both when there is no dialog and when the dialog has no message, so callers
        // can compare with equals.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
