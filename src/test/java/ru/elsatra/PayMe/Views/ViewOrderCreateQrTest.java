/*
 * Drives the order form's QR button under Robolectric. With a reader saved and the camera granted,
 * each press must start zxing's CaptureActivity, and the test answers it with the result intent
 * that scanner returns. A short code's text fills the description field; a 500-character code
 * raises a toast and leaves the description as the earlier scan set it.
 */
package ru.elsatra.PayMe.Views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.elsatra.PayMe.ActivityMain;
import ru.elsatra.PayMe.R;
import ru.elsatra.PayMe.SignedIn;
import stubs.StartApp;
import stubs.server.PayServer;

@RunWith(RobolectricTestRunner.class)
public class ViewOrderCreateQrTest {

    @Test
    public void theScannedQrFillsTheDescriptionAndOneOf500CharactersGivesAToast() throws Exception {
        Activity login = StartApp.launch();
        PayServer.start().reset();
        // The reader is stored in the JSON form the settings screen saves under "Device", before
        // the main screen is opened.
        login.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit()
                .putString("Device", "{\"name\":\"Vi218-0042\",\"address\":\"00:11:22:33:44:55\"}").apply();
        // Granted to the application before sign-in, so the camera permission is already held when
        // the QR button is pressed.
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityMain main = SignedIn.main(login);
        EditText description = main.findViewById(R.id.tbxDescription);

        scan(main, "Оплата заказа 1542");
        assertEquals("Оплата заказа 1542", description.getText().toString());

        // 500 is the shortest length the message rejects, since it asks for fewer than 500
        // characters.
        scan(main, "x".repeat(500));
        assertEquals("Слишком длинное назначение платежа, должно быть меньше 500 символов.", ShadowToast.getTextOfLatestToast());
        assertEquals("Оплата заказа 1542", description.getText().toString());
    }

    /** Presses the QR button, checks that the scanner starts, and returns what zxing's CaptureActivity returns for a code. */
    private static void scan(ActivityMain main, String contents) {
        main.findViewById(R.id.imageViewQR).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        // The action is copied from the request, and the extras are the keys zxing's
        // IntentIntegrator.parseActivityResult reads back.
        Intent result = new Intent(started.intent.getAction())
                .putExtra("SCAN_RESULT", contents)
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
                .putExtra("SCAN_RESULT_ORIENTATION", 0)
                .putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", "L");
        // Delivers RESULT_OK with this data to the activity's onActivityResult, under the request
        // code of the started intent.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
    }
}
