/*
 * Tests the login screen: the form shown at launch, and DialogHelper's URL dialog, which sets
 * PMEngine's server address and SSL flag.
 */
package ru.elsatra.PayMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PayMe.Engine.Helpers.DialogHelper;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Activity activity = StartApp.launch();

        assertTrue(activity instanceof ActivityLogin);
        // The phone field starts out prefilled with the country prefix "+7".
        assertEquals("+7", ((EditText) activity.findViewById(R.id.tbxUsername)).getText().toString());
        assertTrue(((EditText) activity.findViewById(R.id.tbxPassword)).isShown());
        assertTrue(((CheckBox) activity.findViewById(R.id.chbxRememberMe)).isShown());
        assertTrue(((Button) activity.findViewById(R.id.btnSignIn)).isEnabled());
        assertTrue(((Button) activity.findViewById(R.id.btnSupport)).isShown());
    }

    /** The URL dialog of a development build: an address typed under "Свой url" is used with SSL mode off. */
    @Test
    public void ownUrlOfTheUrlDialogIsUsedWithSslOff() throws Exception {
        Activity login = StartApp.launch();
        new DialogHelper().ShowUrlDialog(login, login.findViewById(R.id.textView), login.findViewById(R.id.tbxUsername),
                login.findViewById(R.id.tbxPassword), login.findViewById(R.id.chbxRememberMe));
        // Item 8 is "Свой url". Clicking it opens a second dialog whose view is a single EditText.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        AlertDialog own = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(own).getView()).setText("http://localhost:8080/");
        own.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending tasks, so the positive button's work is done before
        // PMEngine is read.
        ShadowLooper.idleMainLooper();

        // The address is kept exactly as typed, trailing slash included.
        assertEquals("http://localhost:8080/", PMEngine.getAddress());
        assertFalse(PMEngine.getSSL());
    }
}
