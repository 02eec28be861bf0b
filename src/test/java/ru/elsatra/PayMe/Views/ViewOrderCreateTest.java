package ru.elsatra.PayMe.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import ru.elsatra.PMCore.PMStartPurchaseModel;
import ru.elsatra.PayMe.ActivityMain;
import ru.elsatra.PayMe.ActivityPayment;
import ru.elsatra.PayMe.Await;
import ru.elsatra.PayMe.Engine.Models.BluetoothDeviceData;
import ru.elsatra.PayMe.R;
import ru.elsatra.PayMe.SignedIn;
import ru.elsatra.PayMe.Views.Payment.ViewErrorStep;
import stubs.StartApp;
import stubs.server.PayServer;
import stubs.vi218.ShadowReaderAdapter;
import stubs.vi218.ShadowReaderDevice;
import stubs.vi218.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderDevice.class, ShadowReaderAdapter.class})
public class ViewOrderCreateTest {

    @Test
    public void continueOpensThePaymentScreenWithTheSavedReader() throws Exception {
        ActivityMain main = signedInWithTheSavedReader();
        ((EditText) main.findViewById(R.id.tbxAmount)).setText("150.5");
        ((EditText) main.findViewById(R.id.tbxDescription)).setText("Кофе");
        ((EditText) main.findViewById(R.id.tbxPhone)).append("9005556677");
        ((EditText) main.findViewById(R.id.tbxEmail)).setText("ivan@example.com");

        main.findViewById(R.id.btnNext).performClick();

        // getNextStartedActivity takes the intent off Robolectric's queue of started activities,
        // so a second call would give the next one or null.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPayment.class.getName(), next.getComponent().getClassName());
        // The order travels as a JSON string extra under "PMStartPurchaseModel", and Gson turns it
        // back into the model so each field can be compared.
        PMStartPurchaseModel model = new Gson().fromJson(next.getStringExtra("PMStartPurchaseModel"), PMStartPurchaseModel.class);
        assertEquals("00:11:22:33:44:55", model.device.getAddress());
        assertEquals(150.5, model.amount, 0.001);
        assertEquals("Кофе", model.describe);
        // The ten appended digits come back with a leading 8, from "9005556677" to "89005556677".
        assertEquals("89005556677", model.phone);
        assertEquals("ivan@example.com", model.email);
    }

    /** With no reader saved the payment screen opens on the engine's message that no reader is given. */
    @Test
    public void continueWithNoSavedReaderShowsThatThereIsNoPinPad() throws Exception {
        Activity login = StartApp.launch();
        PayServer.start().reset();
        ActivityMain main = SignedIn.main(login);
        while (shadowOf(main).getNextStartedActivity() != null) ;  // the location permission request of settings
        ListView drawer = main.findViewById(R.id.left_drawer);
        shadowOf(drawer).populateItems();
        // Clicks drawer position 1 with its own row view and item id, as a tap on that row would.
        drawer.performItemClick(drawer.getChildAt(1), 1, drawer.getItemIdAtPosition(1));
        ((EditText) main.findViewById(R.id.tbxAmount)).setText("150");
        main.findViewById(R.id.btnNext).performClick();

        ShadowChoreographer.setPaused(true);  // the payment screen's animations start again as they end
        // Robolectric records started intents but does not launch them, so the payment activity is
        // built by hand from the intent the main screen started.
        ActivityPayment payment = Robolectric.buildActivity(ActivityPayment.class, shadowOf(main).getNextStartedActivity())
                .create().start().resume().visible().get();
        FrameLayout steps = payment.findViewById(R.id.layout_root);
        // The wait ends once the first child of the step container is a ViewErrorStep, and only
        // then is its label read.
        Await.until("the error step", () -> steps.getChildAt(0) instanceof ViewErrorStep);
        assertEquals("Не указан Pin-Pad!", ((TextView) steps.findViewById(R.id.lblError)).getText().toString());
    }

    /** Each rule in the order the form checks them: e-mail, phone, then the amount against the user's limits. */
    @Test
    public void badEmailPhoneAndAmountAreRefusedWithTheirMessages() throws Exception {
        ActivityMain main = signedInWithTheSavedReader();
        EditText amount = main.findViewById(R.id.tbxAmount);
        EditText phone = main.findViewById(R.id.tbxPhone);
        EditText email = main.findViewById(R.id.tbxEmail);
        amount.setText("100");

        email.setText("ivan@example");
        assertEquals("Введите корректный E-mail!", refusal(main));
        // An empty e-mail is not refused, so clearing it moves the next refusal on to the phone.
        email.setText("");

        // Six digits make an incomplete number; the next append brings it to the ten digits used
        // in the first test.
        phone.append("900555");
        assertEquals("Номер введен неправильно!", refusal(main));
        phone.append("6677");

        amount.setText("");
        assertEquals("Введите сумму!", refusal(main));
        // 9.99 and 50000.01 each sit one kopeck outside the 10.00 and 50000.00 limits that the
        // messages name.
        amount.setText("9.99");
        assertEquals("Сумма должна быть не менее 10.00₽.", refusal(main));
        amount.setText("50000.01");
        assertEquals("Сумма должна быть не более 50000.00₽.", refusal(main));
    }

    private static ActivityMain signedInWithTheSavedReader() throws Exception {
        // The reader is paired under the same address as the saved choice, so the saved device is
        // one the shadowed adapter knows.
        Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:55", "12345678");
        Activity login = StartApp.launch();
        PayServer.start().reset();
        // saved as the settings screen saves a chosen reader
        login.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit()
                .putString("Device", new Gson().toJson(new BluetoothDeviceData("Vi218-0001", "00:11:22:33:44:55"))).apply();
        ActivityMain main = SignedIn.main(login);
        while (shadowOf(main).getNextStartedActivity() != null) ;  // the location permission request of settings
        return main;
    }

    /** Presses Continue a while after the last press (it takes one press a second) and returns the message shown. */
    private static String refusal(ActivityMain main) {
        // Moves the main looper's clock 1100 ms on, past the one-second spacing, so this press is
        // not dropped as a repeat of the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        main.findViewById(R.id.btnNext).performClick();
        // Runs what the press left queued on the main looper before the dialog is looked up.
        ShadowLooper.idleMainLooper();
        // No started activity means the form refused the order instead of going on to payment.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }
}
