package ru.elsatra.PayMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Activity activity = StartApp.launch();

        assertTrue(activity instanceof ActivityLogin);
        assertEquals("+7", ((EditText) activity.findViewById(R.id.tbxUsername)).getText().toString());
        assertTrue(((EditText) activity.findViewById(R.id.tbxPassword)).isShown());
        assertTrue(((CheckBox) activity.findViewById(R.id.chbxRememberMe)).isShown());
        assertTrue(((Button) activity.findViewById(R.id.btnSignIn)).isEnabled());
        assertTrue(((Button) activity.findViewById(R.id.btnSupport)).isShown());
    }
}
