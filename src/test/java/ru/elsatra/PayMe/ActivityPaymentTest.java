package ru.elsatra.PayMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welbera.bluetooth.BluetoothManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import ru.elsatra.PayMe.Engine.Models.BluetoothDeviceData;
import ru.elsatra.PayMe.Views.Payment.ViewErrorStep;
import ru.elsatra.PayMe.Views.Payment.ViewReaderStep;
import ru.elsatra.PayMe.Views.Payment.ViewSignatureControl;
import ru.elsatra.PayMe.Views.Payment.ViewSuccessStep;
import ru.elsatra.PayMe.Views.Payment.ViewValidateCardControl;
import stubs.StartApp;
import stubs.server.PayServer;
import stubs.vi218.ShadowReaderAdapter;
import stubs.vi218.ShadowReaderDevice;
import stubs.vi218.Vi218Reader;

/** Payments with the Vi218 reader saved in settings, from the new payment form to the payment screen's end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderDevice.class, ShadowReaderAdapter.class})
public class ActivityPaymentTest {
    private Vi218Reader reader;
    private PayServer server;

    @Before
    public void framesAsTimePasses() {
        // The payment screen's animations start again as they end: with frames drawn only as the clock moves
        // (as on a device), the main looper can idle between them.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void closeTheLink() {
        // the SDK's Bluetooth link is a process-wide singleton
        BluetoothManager.getInstance(RuntimeEnvironment.getApplication()).stopBluetoothSync();
    }

    @Test
    public void chipCardPaymentEndsOnTheSuccessScreen() throws Exception {
        ActivityPayment payment = pay(new Vi218Reader.ChipCard("4276123412341234", "5F2403281231", false), "150.5");

        FrameLayout steps = payment.findViewById(R.id.layout_root);
        Await.until("the success screen", () -> steps.getChildAt(0) instanceof ViewSuccessStep);
        List<PayServer.Payment> payments = server.payments();
        assertEquals(1, payments.size());
        assertEquals(150.5, payments.get(0).amount, 0.001);
        assertEquals("427612******1234", payments.get(0).pan);
        assertEquals("Кофе", payments.get(0).description);
        assertEquals("89005556677", payments.get(0).phone);
        assertEquals("ivan@example.com", payments.get(0).email);
        assertEquals("bc614e", payments.get(0).deviceSerial);
        assertEquals("8A023030", reader.step3Result());
    }

    @Test
    public void chipCardAskedForASignatureGoesThroughTheSignatureStep() throws Exception {
        ActivityPayment payment = pay(new Vi218Reader.ChipCard("4276123412341234", "5F2403281231", true), "200");

        FrameLayout steps = payment.findViewById(R.id.layout_root);
        Await.until("the signature step", () -> steps.getChildAt(0) instanceof ViewSignatureControl);
        sign(steps.getChildAt(0));
        Await.until("the success screen", () -> steps.getChildAt(0) instanceof ViewSuccessStep);
        List<PayServer.Payment> payments = server.payments();
        assertEquals(1, payments.size());
        assertEquals(200.0, payments.get(0).amount, 0.001);
        Map<String, byte[]> signatures = server.signatures();
        assertEquals(1, signatures.size());
        assertEquals(signatures.keySet().iterator().next(), payments.get(0).signId);
    }

    @Test
    public void stripeCardGoesThroughTheLastFourDigitsAndTheSignature() throws Exception {
        ActivityPayment payment = pay(new Vi218Reader.StripeCard("IVANOV/IVAN", "4276123412345678=25122011234567890"), "300");

        FrameLayout steps = payment.findViewById(R.id.layout_root);
        Await.until("the card check step", () -> steps.getChildAt(0) instanceof ViewValidateCardControl);
        ((EditText) steps.getChildAt(0).findViewById(R.id.tbxCard)).setText("5678");
        Await.until("the signature step", () -> steps.getChildAt(0) instanceof ViewSignatureControl);
        sign(steps.getChildAt(0));
        Await.until("the success screen", () -> steps.getChildAt(0) instanceof ViewSuccessStep);
        List<PayServer.Payment> payments = server.payments();
        assertEquals(1, payments.size());
        assertEquals("427612******5678", payments.get(0).pan);
        assertEquals(server.signatures().keySet().iterator().next(), payments.get(0).signId);
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("4276123412345678")));
    }

    /** A reader whose serial has the top bit of eight hex digits set (8000abcd): the TMS check runs, the payment too. */
    @Test
    public void readerWithALargeSerialStillPays() throws Exception {
        ActivityPayment payment = pay(new Vi218Reader.ChipCard("4276123412341234", "5F2403281231", false), "150", "2147527629");

        FrameLayout steps = payment.findViewById(R.id.layout_root);
        Await.until("the success screen", () -> steps.getChildAt(0) instanceof ViewSuccessStep);
        assertEquals("8000abcd", server.payments().get(0).deviceSerial);
        assertTrue(server.requests().contains("GET /v1/devices/8000abcd/info"));
    }

    /** The declined card's error step; Повторить runs the payment again, Отмена goes back to the main screen. */
    @Test
    public void declineShowsTheErrorStepAndRetryAndCancelDoWhatTheySay() throws Exception {
        Vi218Reader.ChipCard card = new Vi218Reader.ChipCard("4000000000000002", "5F2403281231", false);
        ActivityPayment payment = pay(card, "120");

        FrameLayout steps = payment.findViewById(R.id.layout_root);
        Await.until("the error step", () -> steps.getChildAt(0) instanceof ViewErrorStep);
        View error = steps.getChildAt(0);
        assertEquals("Отказ эмитента\nКод: 5", ((TextView) error.findViewById(R.id.lblError)).getText().toString());
        assertEquals("8A025A33", reader.step3Result());

        // the card taken out, Повторить, then the card in again when the reader step asks for it
        reader.insert(null);
        View retry = error.findViewById(R.id.btnRetry);
        Await.until("Повторить enabled", retry::isEnabled);
        retry.performClick();
        Await.until("the reader step again", () -> steps.getChildAt(0) instanceof ViewReaderStep);
        reader.insert(card);
        Await.until("the second decline", () -> purchases() == 2 && steps.getChildAt(0) instanceof ViewErrorStep);
        assertEquals(0, server.payments().size());

        error.findViewById(R.id.btnNewPayment).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The session ends on the server while the reader waits for the card: only Войти заново is left, and the
     * reader gets a decline.
     */
    @Test
    public void endedSessionIsFatalAndReloginOpensTheLoginScreen() throws Exception {
        ActivityPayment payment = pay(null, "120");
        FrameLayout steps = payment.findViewById(R.id.layout_root);
        Await.until("the update check before the card read", () -> server.requests().stream().anyMatch(r -> r.endsWith("/info")));
        server.reset();
        reader.insert(new Vi218Reader.ChipCard("4276123412341234", "5F2403281231", false));

        Await.until("the error step", () -> steps.getChildAt(0) instanceof ViewErrorStep);
        View error = steps.getChildAt(0);
        assertEquals("Сессия истекла. Войдите снова.\nКод: 2", ((TextView) error.findViewById(R.id.lblError)).getText().toString());
        assertEquals(View.INVISIBLE, error.findViewById(R.id.btnRetry).getVisibility());
        // here the reader gets its Step3 after the error is shown
        Await.until("the reader's Step3", () -> reader.step3Result() != null);
        assertEquals("8A025A33", reader.step3Result());

        // Back cancels: the login screen alone, nothing over it
        payment.onBackPressed();
        assertEquals(ActivityLogin.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(payment).getNextStartedActivity());
        error.findViewById(R.id.btnRelogin).performClick();
        assertEquals(ActivityLogin.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
    }

    /** The screen made again from its saved state (as after a rotation) goes on with the running payment. */
    @Test
    public void recreatedScreenCarriesOnWithTheRunningPayment() throws Exception {
        ActivityPayment first = pay(null, "150");
        Await.until("the update check before the card read", () -> server.requests().stream().anyMatch(r -> r.endsWith("/info")));
        ActivityPayment payment = Robolectric.buildActivity(ActivityPayment.class, first.getIntent())
                .create(new Bundle()).start().resume().visible().get();

        FrameLayout steps = payment.findViewById(R.id.layout_root);
        Await.until("the reader step", () -> steps.getChildAt(0) instanceof ViewReaderStep);
        reader.insert(new Vi218Reader.ChipCard("4276123412341234", "5F2403281231", false));
        Await.until("the success screen", () -> steps.getChildAt(0) instanceof ViewSuccessStep);
        assertEquals(1, purchases());
        assertEquals(1, server.payments().size());
    }

    private int purchases() {
        return (int) server.requests().stream().filter("POST /purchase"::equals).count();
    }

    /** Draws a stroke on the signature pad and presses Далее. */
    private static void sign(View step) {
        View pad = step.findViewById(R.id.signView);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 20, 0));
        step.findViewById(R.id.btnNext).performClick();
    }

    /**
     * The reader in range with the card in (none: the test puts it in later), the user signed in with the reader
     * saved as settings saves it; the new payment form filled and Continue pressed: the payment screen it opens.
     */
    private ActivityPayment pay(Vi218Reader.Card card, String amount) throws Exception {
        return pay(card, amount, "12345678");
    }

    private ActivityPayment pay(Vi218Reader.Card card, String amount, String serial) throws Exception {
        reader = Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:55", serial);
        if (card != null)
            reader.insert(card);
        Activity login = StartApp.launch();
        server = PayServer.start();
        server.reset();
        login.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit()
                .putString("Device", new Gson().toJson(new BluetoothDeviceData("Vi218-0001", "00:11:22:33:44:55"))).apply();
        ActivityMain main = SignedIn.main(login);
        while (shadowOf(main).getNextStartedActivity() != null) ;  // the location permission request of settings

        ((EditText) main.findViewById(R.id.tbxAmount)).setText(amount);
        ((EditText) main.findViewById(R.id.tbxDescription)).setText("Кофе");
        ((EditText) main.findViewById(R.id.tbxPhone)).append("9005556677");
        ((EditText) main.findViewById(R.id.tbxEmail)).setText("ivan@example.com");
        main.findViewById(R.id.btnNext).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPayment.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityPayment.class, next).create().start().resume().visible().get();
    }
}
