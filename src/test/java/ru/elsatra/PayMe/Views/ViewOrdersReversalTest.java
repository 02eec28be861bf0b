package ru.elsatra.PayMe.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import ru.elsatra.PayMe.ActivityMain;
import ru.elsatra.PayMe.Await;
import ru.elsatra.PayMe.R;
import ru.elsatra.PayMe.SignedIn;
import stubs.StartApp;
import stubs.server.PayServer;

@RunWith(RobolectricTestRunner.class)
public class ViewOrdersReversalTest {

    @Test
    public void historyListsPaymentsAndReversalMarksTheRow() throws Exception {
        Activity login = StartApp.launch();
        PayServer server = PayServer.start();
        server.reset();
        server.addPayment(payment("4111111111111111", 150.5));
        // the second made five minutes after yesterday's midnight
        PayServer.Payment night = payment("5500000000000004", 2000);
        Calendar midnight = Calendar.getInstance();
        midnight.setTime(night.date);
        // Starting from the payment's day, which payment() sets one day back, hour 0 and minute 5
        // give 00:05:00 on that day; seconds are zeroed here and milliseconds already are.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 5);
        midnight.set(Calendar.SECOND, 0);
        night.date = midnight.getTime();
        server.addPayment(night);
        // Signs in with a phone and password; the seeded payments carry login 79001234567, the
        // same digits with a leading 7.
        ActivityMain main = SignedIn.main(login, "9001234567", "secret1");

        ListView drawer = main.findViewById(R.id.left_drawer);
        shadowOf(drawer).populateItems();
        drawer.performItemClick(drawer.getChildAt(2), 2, drawer.getItemIdAtPosition(2));
        FrameLayout content = main.findViewById(R.id.content_frame);
        ListView list = content.findViewById(R.id.llContent);
        // The wait is on the list's adapter being set, since the rows are read from it.
        Await.until("the payments", () -> list.getAdapter() != null);
        // populateItems makes the ListView lay out its rows so getChildAt returns them; it is
        // repeated inside the later wait so that each check reads rows built from current data.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        // The row shows 150.5 with two decimals, while the confirmation question below shows it as
        // 150.5.
        assertEquals("150.50", text(row, R.id.tvOrderAmount));
        // The stored pan keeps its first six and last four digits; the row puts VISA before the
        // 4111 card and MC before the 5500 card.
        assertEquals("VISA 411111******1111", text(row, R.id.tvPan));
        assertEquals("MC 550000******0004", text(list.getChildAt(1), R.id.tvPan));
        assertTrue(text(list.getChildAt(1), R.id.tvDate).endsWith(" 00:05:00"));

        row.findViewById(R.id.btnYes).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Отменить платёж на сумму 150.5₽?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the reversal", () -> {
            shadowOf(list).populateItems();
            return "Отменено".equals(text(list.getChildAt(0), R.id.tvReversalLabel));
        });
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.lblReversaled).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.btnYes).getVisibility());
        assertEquals(1, server.payments().get(0).reversaled);
        assertEquals(0, server.payments().get(1).reversaled);
        // Counts exact matches of "POST /reversal" among the requests the server logged, so a
        // repeated request would fail the test.
        assertEquals(1, Collections.frequency(server.requests(), "POST /reversal"));
    }

    @Test
    public void noPaymentsShowNoOrders() throws Exception {
        Activity login = StartApp.launch();
        PayServer.start().reset();
        ActivityMain main = SignedIn.main(login, "9001234567", "secret1");

        ListView drawer = main.findViewById(R.id.left_drawer);
        shadowOf(drawer).populateItems();
        drawer.performItemClick(drawer.getChildAt(2), 2, drawer.getItemIdAtPosition(2));
        View noOrders = main.findViewById(R.id.tvNoOrders);
        Await.until("no orders", () -> noOrders.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.llLoading).getVisibility());
        assertNull(((ListView) main.findViewById(R.id.llContent)).getAdapter());
    }

    private static PayServer.Payment payment(String pan, double amount) {
        PayServer.Payment p = new PayServer.Payment();
        // The id is the hex of the amount's double bits, so 150.5 and 2000 give different ids.
        p.id = Long.toHexString(Double.doubleToLongBits(amount));
        p.login = "79001234567";
        // Masks characters 7 to 12, so "4111111111111111" becomes "411111******1111"; a pan
        // shorter than 12 characters makes substring throw.
        p.pan = pan.substring(0, 6) + "******" + pan.substring(12);
        p.amount = amount;
        // The current time is cut to whole seconds and moved 86,400,000 ms (one day) back, so each
        // date is yesterday with zero milliseconds.
        p.date = new Date(System.currentTimeMillis() / 1000 * 1000 - 86400000L);
        return p;
    }

    private static String text(View row, int id) {
        // Assumes the view with this id is a TextView: another type throws ClassCastException, and
        // a missing view throws NullPointerException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
