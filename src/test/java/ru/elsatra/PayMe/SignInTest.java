/*
 * Runs the login screen against the payment server: password sign-in, a wrong password, a
 * remembered token on the next start, and a kept token the server rejects. Each test launches the
 * app and resets the server first, then checks the engine's current user, the dialog message, the
 * "auth" preferences and the server's request log. Requests are counted with
 * Collections.frequency, so a repeated or missing call fails the test.
 */
package ru.elsatra.PayMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import ru.elsatra.PMCore.PMEngine;
import stubs.StartApp;
import stubs.server.PayServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void phoneAndPasswordOpenTheMainScreen() throws Exception {
        Activity login = StartApp.launch();
        PayServer.start().reset();

        // Without "remember me", the sign-in skips waiting for the app's key.
        SignedIn.signIn(login, "9001234567", "secret1", false);

        // The engine's current user must carry the name set for this account.
        assertEquals("Иван Петров", PMEngine.CurrentUser.user_name);
        // Exactly one login request, so the screen did not retry.
        assertEquals(1, Collections.frequency(PayServer.start().requests(), "POST /login"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Activity login = StartApp.launch();
        PayServer.start().reset();

        ((EditText) login.findViewById(R.id.tbxUsername)).append("9001234567");
        ((EditText) login.findViewById(R.id.tbxPassword)).setText("secret2");
        login.findViewById(R.id.btnSignIn).performClick();

        Await.until("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Неверный логин или пароль", shadowOf(dialog).getMessage().toString());
        // After the error, the sign-in button is enabled again so the user can retry.
        assertTrue(login.findViewById(R.id.btnSignIn).isEnabled());
    }

    @Test
    public void rememberedTokenSignsInOnTheNextStart() throws Exception {
        Activity login = StartApp.launch();
        PayServer server = PayServer.start();
        server.reset();
        SignedIn.signIn(login, "9001234567", "secret1", true);

        Activity again = StartApp.launch();
        // On the second start, the field is filled from the kept login with the full number.
        assertEquals("+79001234567", ((EditText) again.findViewById(R.id.tbxUsername)).getText().toString());
        // No password is typed; the kept token alone must open the main screen.
        again.findViewById(R.id.btnSignIn).performClick();
        Await.until("the main screen", () -> shadowOf(again).getNextStartedActivity() != null);

        // Across both starts there is one login, from the first sign-in, so the second start used
        // the token through get_user.
        assertEquals(1, Collections.frequency(server.requests(), "POST /login"));
        assertEquals(1, Collections.frequency(server.requests(), "POST /get_user"));
    }

    /** A kept token the server no longer accepts (HTTP 401, code 2): its message shows and the kept login is dropped. */
    @Test
    public void rejectedKeptTokenShowsTheServersMessageAndIsDropped() throws Exception {
        Activity login = StartApp.launch();
        PayServer server = PayServer.start();
        server.reset();
        SignedIn.signIn(login, "9001234567", "secret1", true);
        // After this reset the first sign-in's token is no longer accepted, and the counts below
        // cover only the second start.
        server.reset();

        Activity again = StartApp.launch();
        again.findViewById(R.id.btnSignIn).performClick();

        Await.until("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Сессия истекла. Войдите снова.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        SharedPreferences auth = again.getSharedPreferences("auth", Activity.MODE_PRIVATE);
        // A missing key fails both checks, since the defaults given here, null and true, differ
        // from the dropped values.
        assertEquals("", auth.getString("Token", null));
        assertFalse(auth.getBoolean("RememberMe", true));
        assertEquals(1, Collections.frequency(server.requests(), "POST /get_user"));
        // The rejected token leads to no password login, only the one get_user.
        assertEquals(0, Collections.frequency(server.requests(), "POST /login"));
    }
}
